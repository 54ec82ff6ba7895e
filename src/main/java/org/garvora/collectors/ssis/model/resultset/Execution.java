/*
 * Holds one execution row as an immutable value; fromResultSet copies the current row column by
 * column, keeps the nullable numbers boxed and reads the three times as ZonedDateTime.
 */
package org.garvora.collectors.ssis.model.resultset;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Getter;
import org.garvora.collectors.ssis.SsisUtil;

/**
 * An execution of SSISDB.catalog.executions. That view has no executed count, so executedCount
 * stays null.
 */
@Getter
@Builder
public class Execution {
    private final String id;
    private final ZonedDateTime createdTime;
    /**
     * The memory and CPU figures are read with getObject into boxed types, so a NULL column stays
     * null instead of becoming 0.
     */
    private final Long totalPhysicalMemoryKb;
    private final Long availablePhysicalMemoryKb;
    private final Long totalPageFileKb;
    private final Long availablePageFileKb;
    private final Integer cpuCount;
    private final Integer executedCount;
    /**
     * Read with getInt, so a NULL status becomes 0, which ProcessStatus.getResource maps to null
     * because its codes run from 1 to 9.
     */
    private final int status;
    private final String machineName;
    private final String serverName;
    private final String executedAsName;
    private final String executedAsSid;
    private final String stoppedByName;
    private final String stoppedBySid;
    private final ZonedDateTime startTime;
    private final ZonedDateTime endTime;
    /**
     * Also 0 when NULL; SsisResourceType.getResourceType maps the codes 10 to 50 and gives null
     * for anything else.
     */
    private final int objectType;
    private final String objectId;

    /**
     * Reads only the row the cursor is on; a column label the result set lacks makes the driver
     * throw SQLException.
     */
    public static Execution fromResultSet(ResultSet rs) throws SQLException {
        return Execution.builder()
                .id(rs.getString("execution_id"))
                .createdTime(SsisUtil.getZonedDateTime(rs, "created_time"))
                .totalPhysicalMemoryKb(rs.getObject("total_physical_memory_kb", Long.class))
                .availablePhysicalMemoryKb(rs.getObject("available_physical_memory_kb", Long.class))
                .totalPageFileKb(rs.getObject("total_page_file_kb", Long.class))
                .availablePageFileKb(rs.getObject("available_page_file_kb", Long.class))
                .cpuCount(rs.getObject("cpu_count", Integer.class))
                .status(rs.getInt("status"))
                .machineName(rs.getString("machine_name"))
                .serverName(rs.getString("server_name"))
                .executedAsName(rs.getString("executed_as_name"))
                .executedAsSid(rs.getString("executed_as_sid"))
                .stoppedByName(rs.getString("stopped_by_name"))
                .stoppedBySid(rs.getString("stopped_by_sid"))
                .startTime(SsisUtil.getZonedDateTime(rs, "start_time"))
                .endTime(SsisUtil.getZonedDateTime(rs, "end_time"))
                .objectType(rs.getInt("object_type"))
                .objectId(rs.getString("object_id"))
                .build();
    }
}
