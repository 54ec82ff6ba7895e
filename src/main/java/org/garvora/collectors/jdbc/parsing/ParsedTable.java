/*
 * Lombok data holder for one table reference: name, schema, database and a populateColumns flag
 * that defaults to true.
 */
package org.garvora.collectors.jdbc.parsing;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@AllArgsConstructor(access = AccessLevel.PACKAGE) @Builder @Data
public class ParsedTable {

    private String name;

    private String schemaName;

    private String databaseName;

    @Builder.Default
    private boolean populateColumns = true;

}
