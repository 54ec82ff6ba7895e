/*
 * Holds one environment row as an immutable value that fromResultSet builds through the Lombok
 * builder.
 */
package org.garvora.collectors.ssis.model.resultset;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Getter;
import org.garvora.collectors.ssis.SsisUtil;

/**
 * An environment of SSISDB.catalog.environments.
 */
@Getter
@Builder
public class Environment {
    private final String id;
    private final String folderId;
    private final String name;
    private final String description;
    private final ZonedDateTime createdTime;
    private final String createdByName;
    private final String createdBySid;

    /**
     * Reads only the row the cursor is on, so the caller must have called next() first; ids and
     * the SID come back as strings whatever their column type, and a NULL created_time stays null.
     */
    public static Environment fromResultSet(ResultSet rs) throws SQLException {
        return Environment.builder()
                .id(rs.getString("environment_id"))
                .folderId(rs.getString("folder_id"))
                .name(rs.getString("name"))
                .description(rs.getString("description"))
                .createdTime(SsisUtil.getZonedDateTime(rs, "created_time"))
                .createdByName(rs.getString("created_by_name"))
                .createdBySid(rs.getString("created_by_sid"))
                .build();
    }
}
