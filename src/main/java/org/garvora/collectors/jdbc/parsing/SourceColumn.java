package org.garvora.collectors.jdbc.parsing;

import lombok.Builder;
import lombok.Value;

/**
 * A table column that a result column or a constraint clause reads. The database name is null
 * when the SQL did not name one.
 */
@Value
@Builder
public class SourceColumn {
    String databaseName;
    String schemaName;
    String tableName;
    String name;
}
