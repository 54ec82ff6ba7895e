/*
 * Reads one end of a column lineage row from a JDBC ResultSet. The two public factories differ
 * only in the prefix they hand to the shared reader.
 */
package org.garvora.collectors.databricks.model;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One end of a row of system.access.column_lineage.
 */
public class LineageColumnInfo extends AbstractColumnInfo {

    private LineageColumnInfo(String catalogName, String schemaName, String tableName, String name) {
        super(catalogName, schemaName, tableName, name);
    }

    public static LineageColumnInfo getSourceDetailsFromResultSet(ResultSet rs) throws SQLException {
        return fromResultSet(rs, "source_");
    }

    public static LineageColumnInfo getTargetDetailsFromResultSet(ResultSet rs) throws SQLException {
        return fromResultSet(rs, "target_");
    }

    /**
     * Prefixes each label; for example, source_ gives source_table_catalog, source_table_schema,
     * source_table_name and source_column_name.
     */
    private static LineageColumnInfo fromResultSet(ResultSet rs, String end) throws SQLException {
        return new LineageColumnInfo(rs.getString(end + "table_catalog"), rs.getString(end + "table_schema"),
                rs.getString(end + "table_name"), rs.getString(end + "column_name"));
    }

    public String getQualifiedTableName() {
        // Plain concatenation such as main.sales.orders; a null part prints as the text null.
        return getCatalogName() + "." + getSchemaName() + "." + getTableName();
    }
}
