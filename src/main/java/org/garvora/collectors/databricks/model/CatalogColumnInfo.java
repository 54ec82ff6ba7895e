/*
 * A Unity Catalog column that can look up its type resource through the JDBC collector's mapping.
 */
package org.garvora.collectors.databricks.model;

import lombok.Getter;

import org.apache.jena.rdf.model.Resource;
import org.garvora.collectors.jdbc.AbstractJdbcCollector;

/**
 * A column of a Unity Catalog table; position counts from 0.
 */
@Getter
public class CatalogColumnInfo extends AbstractColumnInfo {
    private String typeName;
    private String typeText;
    private int position;
    private Boolean nullable;
    private String comment;

    /**
     * The full type, e.g. decimal(10,2), when the API gives it.
     */
    public String getTypeName() {
        // typeText wins when present, so decimal(10,2) is preferred over the bare type name.
        return typeText != null ? typeText : typeName;
    }

    public Resource getColumnTypeResource() {
        // The JDBC helper takes a 1-based index, so position 0 is passed as 1.
        return AbstractJdbcCollector.getJDBCTypeResource(getTypeName(), position + 1);
    }
}
