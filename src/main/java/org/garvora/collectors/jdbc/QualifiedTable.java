/*
 * Immutable triple of database, schema and table; @Value gives equality over all three.
 */
package org.garvora.collectors.jdbc;

import lombok.Value;

@Value
public class QualifiedTable {
    String database;
    String schema;
    String table;
}
