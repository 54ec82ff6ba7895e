/*
 * Holds one folder row from either catalog, with a factory for each: fromResultSet for SSISDB and
 * fromPackageDeployedResultSet for msdb.
 */
package org.garvora.collectors.ssis.model.resultset;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Getter;
import org.garvora.collectors.ssis.SsisUtil;

/**
 * A folder of SSISDB.catalog.folders, or of msdb.dbo.sysssispackagefolders for the package
 * deployment model.
 */
@Getter
@Builder
public class Folder {
    private final String id;
    private final String name;
    private final String description;
    private final ZonedDateTime createdTime;
    private final String createdByName;
    private final String createdBySid;
    /**
     * Set only by fromPackageDeployedResultSet; SSISDB rows leave it null.
     */
    private final String parentFolderId;

    public static Folder fromResultSet(ResultSet rs) throws SQLException {
        return Folder.builder()
                .id(rs.getString("folder_id"))
                .name(rs.getString("name"))
                .description(rs.getString("description"))
                .createdTime(SsisUtil.getZonedDateTime(rs, "created_time"))
                .createdByName(rs.getString("created_by_name"))
                .createdBySid(rs.getString("created_by_sid"))
                .build();
    }

    /**
     * msdb rows carry only the id, name and parent, so the description, creation time and creator
     * fields stay null for these folders.
     */
    public static Folder fromPackageDeployedResultSet(ResultSet rs) throws SQLException {
        return Folder.builder()
                .id(rs.getString("folderid"))
                .name(rs.getString("foldername"))
                .parentFolderId(rs.getString("parentfolderid"))
                .build();
    }
}
