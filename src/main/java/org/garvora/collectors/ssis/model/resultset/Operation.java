/*
 * Holds one operation row as an immutable value built by fromResultSet from the current row; type
 * and status stay raw codes, which OperationType.getResource and ProcessStatus.getResource map to
 * terms.
 */
package org.garvora.collectors.ssis.model.resultset;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Getter;
import org.garvora.collectors.ssis.SsisUtil;

/**
 * An operation of SSISDB.catalog.operations.
 */
@Getter
@Builder
public class Operation {
    private final String id;
    private final ZonedDateTime createdTime;
    /**
     * Read from operation_type with getInt, so NULL becomes 0, a code that OperationType does not
     * list.
     */
    private final int type;
    /**
     * The same NULL-to-0 rule applies; 0 has no ProcessStatus entry.
     */
    private final int status;
    private final String machineName;
    private final String serverName;
    private final String callerName;
    private final String callerSid;
    private final String stoppedByName;
    private final String stoppedBySid;
    private final ZonedDateTime startTime;
    private final ZonedDateTime endTime;
    /**
     * A catalog object_type code that SsisResourceType.getResourceType can map; also 0 when NULL.
     */
    private final int objectType;
    private final String objectId;

    /**
     * caller_name and caller_sid go to callerName and callerSid; every other field takes its
     * column's name in camel case.
     */
    public static Operation fromResultSet(ResultSet rs) throws SQLException {
        return Operation.builder()
                .id(rs.getString("operation_id"))
                .createdTime(SsisUtil.getZonedDateTime(rs, "created_time"))
                .type(rs.getInt("operation_type"))
                .status(rs.getInt("status"))
                .machineName(rs.getString("machine_name"))
                .serverName(rs.getString("server_name"))
                .callerName(rs.getString("caller_name"))
                .callerSid(rs.getString("caller_sid"))
                .stoppedByName(rs.getString("stopped_by_name"))
                .stoppedBySid(rs.getString("stopped_by_sid"))
                .startTime(SsisUtil.getZonedDateTime(rs, "start_time"))
                .endTime(SsisUtil.getZonedDateTime(rs, "end_time"))
                .objectType(rs.getInt("object_type"))
                .objectId(rs.getString("object_id"))
                .build();
    }
}
