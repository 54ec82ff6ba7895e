/*
 * Holds one row of the parameter query as an immutable value that fromResultSet builds from the
 * current cursor row.
 */
package org.garvora.collectors.ssis.model.resultset;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Builder;
import lombok.Getter;

/**
 * A row of the parameter query over SSISDB.catalog.object_parameters; the environment columns are
 * set only for parameters that refer to an environment variable.
 */
@Getter
@Builder
public class Parameter {
    private final String id;
    private final String projectId;
    private final String environmentName;
    private final String environmentFolderName;
    /**
     * Read with getInt, so a NULL object type becomes 0.
     */
    private final int objectType;
    private final String objectName;
    private final String name;
    private final String dataType;
    /**
     * getBoolean maps NULL to false, so a parameter without these flags reads as not required and
     * not sensitive.
     */
    private final boolean required;
    private final boolean sensitive;
    private final String description;
    private final String defaultValue;
    private final String referencedVariableName;

    /**
     * name is filled from parameter_name and defaultValue from design_default_value; every other
     * field takes its column's name in camel case, and only the current row is read.
     */
    public static Parameter fromResultSet(ResultSet rs) throws SQLException {
        return Parameter.builder()
                .id(rs.getString("parameter_id"))
                .projectId(rs.getString("project_id"))
                .environmentName(rs.getString("environment_name"))
                .environmentFolderName(rs.getString("environment_folder_name"))
                .objectType(rs.getInt("object_type"))
                .objectName(rs.getString("object_name"))
                .name(rs.getString("parameter_name"))
                .dataType(rs.getString("data_type"))
                .required(rs.getBoolean("required"))
                .sensitive(rs.getBoolean("sensitive"))
                .description(rs.getString("description"))
                .defaultValue(rs.getString("design_default_value"))
                .referencedVariableName(rs.getString("referenced_variable_name"))
                .build();
    }
}
