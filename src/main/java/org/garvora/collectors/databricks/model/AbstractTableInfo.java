/*
 * Shared table fields. Lombok equality covers all four, so the same names with a different type
 * compare unequal.
 */
package org.garvora.collectors.databricks.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A table, a view or a storage path, as Unity Catalog or the lineage system tables name it.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public abstract class AbstractTableInfo {
    private String catalogName;
    private String schemaName;
    private String name;
    @JsonProperty("table_type")
    private String type;

    public boolean isPath() {
        // Case-insensitive and null-safe, because the literal is the receiver.
        return "PATH".equalsIgnoreCase(type);
    }

    /**
     * VIEW and MATERIALIZED_VIEW.
     */
    public boolean isView() {
        // Upper-cases first, so view and materialized_view match as well; a null type gives false.
        return type != null && type.toUpperCase().endsWith("VIEW");
    }
}
