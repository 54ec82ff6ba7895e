/*
 * Immutable Lombok value holding a column and its table, so two references are equal only when
 * both names match.
 */
package org.garvora.collectors.powerbi.parsing;

import lombok.Value;

/**
 * A column referenced by a DAX expression; the table name is null for a bare [Column].
 */
@Value
public class DatasetColumnSourceInfo {
    String columnName;
    String tableName;
}
