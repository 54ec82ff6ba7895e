/*
 * Reads one end of a table lineage row from a JDBC ResultSet, with the prefix choosing source or
 * target. Through callSuper, equality also covers the inherited catalog, schema, name and type.
 */
package org.garvora.collectors.databricks.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.EqualsAndHashCode;

/**
 * One end of a row of system.access.table_lineage.
 */
@EqualsAndHashCode(callSuper = true)
public class LineageTableInfo extends AbstractTableInfo {

    private LineageTableInfo(String catalogName, String schemaName, String name, String type) {
        super(catalogName, schemaName, name, type);
    }

    public static LineageTableInfo getSourceDetailsFromResultSet(ResultSet rs) throws SQLException {
        return fromResultSet(rs, "source_");
    }

    public static LineageTableInfo getTargetDetailsFromResultSet(ResultSet rs) throws SQLException {
        return fromResultSet(rs, "target_");
    }

    private static LineageTableInfo fromResultSet(ResultSet rs, String end) throws SQLException {
        // Reads the prefixed table_catalog, table_schema, table_name and type columns; a type of
        // PATH makes isPath true.
        return new LineageTableInfo(rs.getString(end + "table_catalog"), rs.getString(end + "table_schema"),
                rs.getString(end + "table_name"), rs.getString(end + "type"));
    }

    public String getQualifiedTableName() {
        return getCatalogName() + "." + getSchemaName() + "." + getName();
    }

    public boolean belongsToCatalog(String catalogName) {
        // Null-safe on the argument and case-insensitive, so MAIN matches main; a null catalog of
        // its own gives false.
        return catalogName != null && catalogName.equalsIgnoreCase(getCatalogName());
    }
}
