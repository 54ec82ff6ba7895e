/*
 * Base of catalog and lineage columns, holding the column name together with its table's catalog,
 * schema and table names.
 */
package org.garvora.collectors.databricks.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AbstractColumnInfo {
    private String catalogName;
    private String schemaName;
    private String tableName;
    private String name;

    /**
     * Package-private so that CatalogTableInfo can stamp its names on its columns; the column name
     * is left unchanged.
     */
    void setTable(String catalogName, String schemaName, String tableName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
    }
}
