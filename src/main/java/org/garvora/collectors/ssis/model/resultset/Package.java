/*
 * Holds one package row from either SSISDB or msdb as an immutable value, with one factory per
 * source. Each factory fills only the columns its view has and leaves the others at their
 * defaults: null for objects, 0 or false for primitives.
 */
package org.garvora.collectors.ssis.model.resultset;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Builder;
import lombok.Getter;

/**
 * A package of SSISDB.catalog.packages, or of msdb.dbo.sysssispackages for the package deployment
 * model. The parent id and unique id key the package IRI: project id and package id for a project
 * package, folder id and package id for a package in msdb.
 */
@Getter
@Builder
public class Package {
    /**
     * Both factories read id and uniqueId from the same column, so the two fields always hold the
     * same value.
     */
    private final String id;
    private final String parentId;
    private final String uniqueId;
    /**
     * Each factory sets exactly one of projectId and folderId, and parentId repeats that value.
     */
    private final String projectId;
    private final String folderId;
    private final String name;
    private final String description;
    private final String packageGuid;
    private final Integer packageFormatVersion;
    private final Integer versionMajor;
    private final Integer versionMinor;
    private final Integer versionBuild;
    private final String versionComments;
    private final String versionGuid;
    /**
     * Read with getInt in fromResultSet, so NULL becomes 0; msdb rows leave it at 0.
     */
    private final int entryPoint;
    /**
     * Only fromPackageDeployedResultSet sets encrypted and packageFormat; SSISDB packages keep
     * false and 0.
     */
    private final boolean encrypted;
    private final int packageFormat;
    /**
     * The package XML stored in msdb.
     */
    private final byte[] packageData;

    /**
     * The package format version and the version numbers are read boxed, so a NULL stays null.
     */
    public static Package fromResultSet(ResultSet rs) throws SQLException {
        return Package.builder()
                .id(rs.getString("package_id"))
                .parentId(rs.getString("project_id"))
                .uniqueId(rs.getString("package_id"))
                .projectId(rs.getString("project_id"))
                .name(rs.getString("name"))
                .description(rs.getString("description"))
                .packageGuid(rs.getString("package_guid"))
                .packageFormatVersion(rs.getObject("package_format_version", Integer.class))
                .versionMajor(rs.getObject("version_major", Integer.class))
                .versionMinor(rs.getObject("version_minor", Integer.class))
                .versionBuild(rs.getObject("version_build", Integer.class))
                .versionComments(rs.getString("version_comments"))
                .versionGuid(rs.getString("version_guid"))
                .entryPoint(rs.getInt("entry_point"))
                .build();
    }

    /**
     * getBytes loads the whole packagedata blob into memory with the row; the field stays null
     * when the column is NULL.
     */
    public static Package fromPackageDeployedResultSet(ResultSet rs) throws SQLException {
        return Package.builder()
                .id(rs.getString("id"))
                .parentId(rs.getString("folderid"))
                .uniqueId(rs.getString("id"))
                .folderId(rs.getString("folderid"))
                .name(rs.getString("name"))
                .description(rs.getString("description"))
                .versionMajor(rs.getObject("vermajor", Integer.class))
                .versionMinor(rs.getObject("verminor", Integer.class))
                .versionBuild(rs.getObject("verbuild", Integer.class))
                .versionComments(rs.getString("vercomments"))
                .versionGuid(rs.getString("verid"))
                .encrypted(rs.getBoolean("isencrypted"))
                .packageFormat(rs.getInt("packageformat"))
                .packageData(rs.getBytes("packagedata"))
                .build();
    }
}
