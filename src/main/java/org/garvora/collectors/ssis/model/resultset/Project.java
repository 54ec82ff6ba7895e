/*
 * Holds one project row as an immutable value that fromResultSet builds from the current cursor
 * row.
 */
package org.garvora.collectors.ssis.model.resultset;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Getter;
import org.garvora.collectors.ssis.SsisUtil;

/**
 * A project of SSISDB.catalog.projects.
 */
@Getter
@Builder
public class Project {
    private final String id;
    private final String folderId;
    private final String name;
    private final String description;
    private final ZonedDateTime createdTime;
    private final ZonedDateTime lastDeployedTime;
    private final String deployedByName;
    private final String deployedBySid;
    /**
     * Boxed and read with getObject, so a NULL format version or LSN stays null rather than
     * becoming 0.
     */
    private final Integer projectFormatVersion;
    private final Long objectVersionLsn;

    /**
     * Both times go through SsisUtil.getZonedDateTime, so a NULL in either column stays null; only
     * the current row is read.
     */
    public static Project fromResultSet(ResultSet rs) throws SQLException {
        return Project.builder()
                .id(rs.getString("project_id"))
                .folderId(rs.getString("folder_id"))
                .name(rs.getString("name"))
                .description(rs.getString("description"))
                .createdTime(SsisUtil.getZonedDateTime(rs, "created_time"))
                .lastDeployedTime(SsisUtil.getZonedDateTime(rs, "last_deployed_time"))
                .deployedByName(rs.getString("deployed_by_name"))
                .deployedBySid(rs.getString("deployed_by_sid"))
                .projectFormatVersion(rs.getObject("project_format_version", Integer.class))
                .objectVersionLsn(rs.getObject("object_version_lsn", Long.class))
                .build();
    }
}
