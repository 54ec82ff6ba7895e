/*
 * Immutable Lombok value built through its builder. Unset booleans are false and unset fields
 * null, so a plain copy made by DuplicateColumn is neither custom nor merged.
 */
package org.garvora.collectors.powerbi.parsing;

import java.util.Collection;

import lombok.Builder;
import lombok.Value;

/**
 * A column a source expression adds: a custom column computed from sourceColumns, a column merged
 * from originalName of sourceTable, or a copy of sourceColumns in the same table.
 */
@Value
@Builder
public class ColumnTransform {
    boolean custom;
    boolean merged;
    String expression;
    Collection<String> sourceColumns;
    String sourceTable;
    String originalName;
}
