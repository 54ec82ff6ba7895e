/*
 * Supplies the column lookups the caching column finder base class asks for, reading them from
 * JDBC DatabaseMetaData.getColumns. Both overloads open a connection from the provider, pass a
 * null catalog, and turn the rows into ColumnInfo lists. The database argument is only logged.
 */
package org.garvora.collectors.jdbc.parsing;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.garvora.collectors.jdbc.ResilientConnection;

/**
 * Finds columns using the JDBC database metadata.
 */
@Slf4j
public final class DefaultCachingColumnFinder extends AbstractCachingColumnFinder {

    @Override
    protected List<ColumnFinder.ColumnInfo> findUncachedColumns(
            ConnectionProvider connectionProvider,
            String database,
            String schema
    ) throws SQLException {
        // match all tables in schema. Catalog and table name null.
        log.debug("Default column finder, findColumns(), database=" + database + ", schema=" + schema);
        // Try-with-resources closes the result set and then the connection even when reading rows
        // throws, and any SQLException reaches the caller.
        try (
                ResilientConnection conn = connectionProvider.getResilientConnection();
                ResultSet rs = conn.getConnection().getMetaData().getColumns(
                        null,
                        schema,
                        null,
                        null
                )) {
            return ColumnFinder.ColumnInfo.fromResultSet(rs, null);
        }
    }

    @Override
    protected List<ColumnFinder.ColumnInfo> findUncachedColumns(
            ConnectionProvider connectionProvider,
            String database,
            String schema,
            String table
    ) throws SQLException {
        log.debug("Default column finder, findColumns(), database=" + database + ", schema=" + schema + ", table=" + table);
        // getColumns treats the schema and table arguments as LIKE patterns, so a name containing
        // _ or % can match more than one table.
        try (
                ResilientConnection conn = connectionProvider.getResilientConnection();
                ResultSet rs = conn.getConnection().getMetaData().getColumns(
                        null,
                        schema,
                        table,
                        null
                )) {

            return ColumnFinder.ColumnInfo.fromResultSet(rs, null);
        }
    }
}
