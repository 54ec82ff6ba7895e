/*
 * Adapts the shared JDBC collector to MySQL by supplying what differs: URL building, listing
 * databases with SHOW DATABASES, using the connection's catalog as the schema name, finding stored
 * procedures through INFORMATION_SCHEMA.ROUTINES, and a dialect of type names and dot-joined
 * identifiers. The base class calls these hooks, and because supportsSchemas is false, the
 * database is the only namespace level.
 */
package org.garvora.collectors.mysql;

import com.codahale.metrics.MetricRegistry;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.jena.rdf.model.Resource;
import org.garvora.KosCollectorsTerms;
import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollector;
import org.garvora.collectors.jdbc.ConnectionFactory;
import org.garvora.collectors.jdbc.JdbcConfig;
import org.garvora.collectors.jdbc.JdbcDialect;
import org.garvora.collectors.jdbc.ResilientConnection;
import org.garvora.collectors.jdbc.mysql.MySqlUtil;

@Slf4j
public class MySqlCollector extends AbstractJdbcCollector<JdbcConfig> {

    static final String COLLECTOR_NAME = "MySQL";

    /**
     * Passes nothing to the base class; the other constructor passes a connection factory and a
     * metrics registry, and Lombok rejects a null registry.
     */
    public MySqlCollector() {
    }

    public MySqlCollector(ConnectionFactory connectionFactory, @NonNull MetricRegistry metrics) {
        super(connectionFactory, metrics);
    }

    @Override
    public String generateJdbcUrl(JdbcConfig config, String databaseName) {
        return MySqlUtil.makeJdbcUrl(config.getHost(), config.getPort(), databaseName);
    }

    @Override
    public Resource getDatabaseType() {
        return KosTerms.DB_TYPE_MYSQL;
    }

    @Override
    protected String getSchemaName(ResilientConnection conn) throws SQLException {
        // The MySQL driver reports the current database as the catalog, so it serves as the schema
        // name.
        return conn.getConnection().getCatalog();
    }

    @Override
    protected Set<String> getAllDatabases(JdbcConfig config) throws SQLException {
        Set<String> ret = new HashSet<>();
        // Connects with no database name and collects the first column of each row into a set, so
        // a repeated name collapses and no rows give an empty set. Resources close in reverse
        // order even when the query fails.
        try (ResilientConnection connection = connect(config, null);
             Statement s = connection.getConnection().createStatement();
             ResultSet rs = s.executeQuery("show databases");
        ) {
            while (rs.next()) {
                ret.add(rs.getString(1));
            }
        }
        return ret;
    }

    @Override
    protected boolean supportsSchemas() {
        return false;
    }

    @Override
    protected DatabaseObjectFilter getStoredProcedureFilter(ResilientConnection connection, String databaseSchema) throws SQLException {
        // escape the schema name for use inside a single-quoted MySQL string literal
        String escapedSchema = databaseSchema == null ? null
                : databaseSchema.replace("\\", "\\\\").replace("'", "''");
        // Example: a schema named O'Brien becomes O''Brien inside the quotes, so the literal ends
        // where intended.
        String query = """
    SELECT ROUTINE_SCHEMA AS schema_name, ROUTINE_NAME AS object_name FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA = '%s' AND ROUTINE_TYPE = 'PROCEDURE'
""".formatted(escapedSchema);
        try {
            return newQueryBasedFilter(connection, query);
        } catch (SQLException e) {
            // Logs a permissions hint and rethrows, so the caller still sees the failure.
            log.warn(logMessageHandler.handleErrorMessage(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Permissions,
                    "An error occurred while querying stored procedures for database schema " + databaseSchema,
                    "Ensure the credentials used have permissions to query INFORMATION_SCHEMA.ROUTINES.", e));
            throw e;
        }
    }

    @Override
    public JdbcDialect getJdbcDialect() {
        // A new anonymous dialect is built on each call, with MySQL type names in upper case
        // grouped as integral, fractional and string.
        return new JdbcDialect() {
            @Override
            public Set<String> getIntegralTypes() {
                return Set.of("BIT", "SMALLINT", "TINYINT", "MEDIUMINT", "INTEGER", "INT", "BIGINT");
            }

            @Override
            public Set<String> getFractionalTypes() {
                return Set.of("DECIMAL", "NUMERIC", "FLOAT", "DOUBLE", "DOUBLE PRECISION", "REAL");
            }

            @Override
            public Set<String> getStringTypes() {
                return Set.of("CHAR", "VARCHAR", "TEXT", "TINYTEXT", "MEDIUMTEXT", "LONGTEXT");
            }

            @Override
            public boolean isSamplingSupported() {
                return false;
            }

            @Override
            public String createQualifiedTableName(String databaseName, String databaseSchema, String tableName) {
                // The schema is ignored, matching supportsSchemas being false. The call (sales,
                // null, orders) gives sales.orders, and a null database gives just orders.
                return quoteId(databaseName, tableName);
            }

            @Override
            public String quoteId(String identifier) {
                // Identifiers are returned as given, without backticks.
                return identifier;
            }

            @Override
            public String quoteId(String... identifiers) {
                // Null parts are dropped before joining with dots, which is how a missing database
                // name is left out.
                return Stream.of(identifiers).filter(Objects::nonNull).collect(Collectors.joining("."));
            }
        };
    }

    @Override
    protected final String getCollectorName() {
        return COLLECTOR_NAME;
    }
}
