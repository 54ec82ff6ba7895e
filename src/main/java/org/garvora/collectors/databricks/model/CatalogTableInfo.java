/*
 * A Unity Catalog table with its columns; columns starts empty, so a response without them yields
 * an empty list.
 */
package org.garvora.collectors.databricks.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A table as the Unity Catalog tables API returns it.
 */
public class CatalogTableInfo extends AbstractTableInfo {
    private List<CatalogColumnInfo> columns = new ArrayList<>();

    /**
     * The API names no table in its columns; each gets this table's names.
     */
    public List<CatalogColumnInfo> getColumns() {
        // The stamping runs on every call and changes the listed columns in place.
        columns.forEach(column -> column.setTable(getCatalogName(), getSchemaName(), getName()));
        return columns;
    }
}
