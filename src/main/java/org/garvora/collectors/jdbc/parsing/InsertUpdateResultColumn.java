/*
 * Immutable value built by ParsedInsertUpdate. Its default source list is a mutable ArrayList, so
 * resolution can add to it after the value is built.
 */
package org.garvora.collectors.jdbc.parsing;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * A column written by an INSERT or UPDATE, with the columns its value comes from.
 */
@Value
@Builder
public class InsertUpdateResultColumn {
    String name;
    String databaseName;
    String schemaName;
    String tableName;
    @Builder.Default
    List<SourceColumn> sourceColumns = new ArrayList<>();
}
