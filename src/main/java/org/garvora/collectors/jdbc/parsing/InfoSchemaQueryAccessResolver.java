/*
 * Answers whether a table is readable by checking it against the tables the information schema
 * lists with SELECT or OWNERSHIP privilege in its schema. init must run first to store the
 * connection provider. getTableAccess normalizes the three identifiers through the literal
 * identifier converter, loads or reuses the cached set for that database and schema, and tests
 * membership. Each database and schema pair is queried at most once per instance, and the result
 * is kept even when it is empty.
 */
package org.garvora.collectors.jdbc.parsing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.garvora.collectors.jdbc.LiteralIdentifierConverter;
import org.garvora.collectors.jdbc.QualifiedTable;
import org.garvora.collectors.jdbc.ResilientConnection;
import org.garvora.util.InstrumentationUtil;

/**
 * Resolves table access by querying the information schema table privileges once per database and schema,
 * caching the set of accessible tables.
 */
@Slf4j
public class InfoSchemaQueryAccessResolver implements AccessResolver {
    /**
     * Keyed by the converted database and schema names; entries are never removed, so privilege
     * changes after the first query for a pair are not seen.
     */
    private final Map<QualifiedSchema, Set<QualifiedTable>> qualifiedTableDatabaseMap = new HashMap<>();
    private final LiteralIdentifierConverter literalIdentifierConverter;
    /**
     * Null until init is called, and the first lookup for a new database and schema dereferences
     * it.
     */
    private ConnectionProvider connectionProvider;

    public InfoSchemaQueryAccessResolver(LiteralIdentifierConverter literalIdentifierConverter) {
        this.literalIdentifierConverter = literalIdentifierConverter;
    }

    @Override
    public void init(ConnectionProvider connectionProvider, String database) throws SQLException {
        this.connectionProvider = connectionProvider;
    }

    @Override
    public AccessLevel getTableAccess(
            String database,
            String schema,
            String table
    ) throws SQLException {
        // The converted names form both the cache key and the probe table, so a lookup matches
        // only when the converted form equals the table_catalog, table_schema and table_name
        // values the query returned.
        database = literalIdentifierConverter.convertLiteralIdentifier(database);
        schema = literalIdentifierConverter.convertLiteralIdentifier(schema);
        table = literalIdentifierConverter.convertLiteralIdentifier(table);
        Set<QualifiedTable> tableSet = populateQualifiedTableInfoForDatabase(database, schema);

        return tableSet.contains(new QualifiedTable(
                database,
                schema,
                table
        ))
                ? AccessResolver.AccessLevel.ACCESSIBLE
                : AccessResolver.AccessLevel.NOT_ACCESSIBLE;
    }

    private Set<QualifiedTable> populateQualifiedTableInfoForDatabase(
            String database,
            String schema
    ) throws SQLException {
        QualifiedSchema qualifiedSchema = new QualifiedSchema(database, schema);
        Set<QualifiedTable> tableSet = qualifiedTableDatabaseMap.get(qualifiedSchema);
        // On a miss the set is filled from one query and then stored. A null resilient connection
        // leaves it empty, which makes every table in that schema NOT_ACCESSIBLE for the rest of
        // this instance's life.
        if (tableSet == null) {
            tableSet = new HashSet<>();
            InstrumentationUtil.start(
                    "information schema access resolver query for %s.%s".formatted(
                            database,
                            schema
                    )
            );

            try (
                    ResilientConnection resilientConnection = connectionProvider.getResilientConnection()
            ) {
                if (resilientConnection != null) {
                    Connection conn = resilientConnection.getConnection();
                    try (
                            PreparedStatement s = conn.prepareStatement(getTablePrivilegesQuery(
                                    database
                            ))) {
                        // the schema is bound as a parameter rather than formatted into the query
                        s.setString(1, schema);
                        try (ResultSet rs = s.executeQuery()) {
                            while (rs.next()) {
                                // Columns 1 to 3 are the catalog, schema and table name, in the
                                // order the query selects them.
                                tableSet.add(new QualifiedTable(
                                        rs.getString(1),
                                        rs.getString(2),
                                        rs.getString(3)
                                ));
                            }
                        }
                    }
                }
            }
            InstrumentationUtil.end();
            qualifiedTableDatabaseMap.put(
                    qualifiedSchema,
                    tableSet
            );
        }
        return tableSet;
    }

    private String getTablePrivilegesQuery(
            String database
    ) {
        // The database name is formatted in as the qualifier of information_schema, while the
        // schema stays a placeholder. Only rows for the SELECT or OWNERSHIP privilege are
        // returned.
        String sql = "select table_catalog, table_schema, table_name from %s.information_schema.table_privileges where privilege_type in ('SELECT','OWNERSHIP') and table_schema=?".formatted(
                database
        );
        log.debug("Access resolver query: %s".formatted(sql));
        return sql;
    }

    @Data
    private static final class QualifiedSchema {
        private final String database;
        private final String schema;

        public QualifiedSchema(String database, String schema) {
            this.database = database;
            this.schema = schema;
        }

        public String getDatabase() {
            return database;
        }

        public String getSchema() {
            return schema;
        }

    }
}
