/*
 * Immutable Lombok value with equality on both names, usable in sets.
 */
package org.garvora.collectors.snowflake;

import lombok.Value;

/**
 * A schema together with the database that holds it.
 */
@Value
public class QualifiedSchemaName {
    String database;
    String schema;
}
