/*
 * Adapts the generic JDBC collector to Snowflake by supplying URLs, connection properties, the
 * database list, view definitions and a type dialect. Every override that needs Snowflake-only
 * settings casts the JdbcConfig it receives to SnowflakeConfig. getSchemasAlteredSince serves
 * incremental collection: it opens one connection per database in scope and collects the schemas
 * changed after a threshold. Each method opens its own connection through the inherited connect
 * and closes it before returning.
 */
package org.garvora.collectors.snowflake;

import com.codahale.metrics.MetricRegistry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.jena.rdf.model.Resource;
import org.garvora.CollectorException;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageTypeEnum;
import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollector;
import org.garvora.collectors.jdbc.ConnectionFactory;
import org.garvora.collectors.jdbc.JdbcConfig;
import org.garvora.collectors.jdbc.JdbcDialect;
import org.garvora.collectors.jdbc.ResilientConnection;
import org.garvora.collectors.jdbc.snowflake.SnowflakeUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snowflake collector on the generic JDBC collector. Its commands always hand it a SnowflakeConfig.
 */
public class SnowflakeCollector extends AbstractJdbcCollector<JdbcConfig> {
    private static final Logger log = LoggerFactory.getLogger(SnowflakeCollector.class);

    /**
     * getCollectorName returns this; it is package-private so other classes in this package can
     * read the same label.
     */
    static final String COLLECTOR_NAME = "Snowflake";

    // Schemas that were created or altered, or hold a table or view whose DDL changed, after the threshold.
    private static final String ALTERED_SCHEMAS_SQL = """
            SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE LAST_ALTERED > ?
            UNION
            SELECT TABLE_SCHEMA FROM INFORMATION_SCHEMA.TABLES WHERE COALESCE(LAST_DDL, LAST_ALTERED) > ?""";

    public SnowflakeCollector() {
    }

    /**
     * Lombok's NonNull makes a null metrics registry throw NullPointerException; the factory may
     * be null.
     */
    public SnowflakeCollector(ConnectionFactory connectionFactory, @NonNull MetricRegistry metrics) {
        super(connectionFactory, metrics);
    }

    /**
     * The schemas in scope of the configuration (its databases, or all but the excluded ones; its
     * schemas, or all) whose DDL changed after the threshold.
     */
    public Set<QualifiedSchemaName> getSchemasAlteredSince(SnowflakeConfig config, ZonedDateTime threshold) {
        Set<QualifiedSchemaName> ret = new HashSet<>();
        // A null set means no schema filter and is used when all schemas are catalogued or none
        // are listed; listed names go through the literal identifier converter so they compare
        // with the names the query returns.
        Set<String> schemas = config.isCatalogAllSchemas() || config.getSchema() == null ? null : config.getSchema().stream()
                .map(schema -> getCollectorContext().getLiteralIdentifierConverter().convertLiteralIdentifier(schema))
                .collect(Collectors.toSet());
        try {
            // Configured databases are used as given, without shouldHarvestDatabase; only when the
            // list is null or empty are all databases listed and filtered.
            Collection<String> databases = config.getDatabase() != null && !config.getDatabase().isEmpty() ? config.getDatabase()
                    : getAllDatabases(config).stream().filter(config::shouldHarvestDatabase).toList();
            for (String database : databases) {
                // The query reads an unqualified INFORMATION_SCHEMA, so it needs a connection
                // opened on each database in turn.
                try (ResilientConnection connection = connect(config, database);
                        PreparedStatement statement = connection.getConnection().prepareStatement(ALTERED_SCHEMAS_SQL)) {
                    // The recorded name comes from extractDatabaseName on the open connection
                    // rather than the loop's configured string.
                    String databaseName = extractDatabaseName(connection, database);
                    // The same threshold is bound twice, once for each branch of the UNION.
                    statement.setTimestamp(1, Timestamp.from(threshold.toInstant()));
                    statement.setTimestamp(2, Timestamp.from(threshold.toInstant()));
                    try (ResultSet rs = statement.executeQuery()) {
                        while (rs.next()) {
                            String schema = rs.getString(1);
                            // With a schema list only those schemas are kept; otherwise every
                            // schema is kept except INFORMATION_SCHEMA, which is dropped unless
                            // includeInformationSchema is set.
                            if (schemas != null ? schemas.contains(schema)
                                    : config.isIncludeInformationSchema() || !getInformationSchemaNames().contains(schema)) {
                                ret.add(new QualifiedSchemaName(databaseName, schema));
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // A failure on any database aborts the whole call, so no partial set is returned; the
            // error is logged and then rethrown.
            String message = "Unable to find the Snowflake schemas altered since " + threshold + ".";
            log.error(logMessageHandler.handleErrorMessage(CollectorExecutionMessageTypeEnum.Connection, message,
                    "Check that the role can read each database's INFORMATION_SCHEMA.", e), e);
            throw new CollectorException(message, e);
        }
        return ret;
    }

    @Override
    public String generateJdbcUrl(JdbcConfig config, String databaseName) {
        SnowflakeConfig snowflakeConfig = (SnowflakeConfig) config;
        // The port is appended to the host only when set, e.g. host h with port 443 gives h:443.
        String host = config.getPort() == null ? config.getHost() : config.getHost() + ":" + config.getPort();
        String url = SnowflakeUtil.makeJdbcUrl(host, snowflakeConfig.getRole(), snowflakeConfig.getApplication(), snowflakeConfig.getWarehouse());
        // When the base URL already ends in ? the db parameter follows directly, otherwise it is
        // joined with &; with base u?role=R and database SALES the result is u?role=R&db=SALES,
        // and a null database adds nothing.
        return databaseName == null ? url : url + (url.endsWith("?") ? "" : "&") + "db=" + databaseName;
    }

    @Override
    protected Properties getConnectionProperties(JdbcConfig config) {
        SnowflakeConfig snowflakeConfig = (SnowflakeConfig) config;
        Properties properties = super.getConnectionProperties(config);
        // Key-file properties are added on top of the superclass properties only when a private
        // key file is configured; otherwise the inherited properties pass through unchanged.
        if (snowflakeConfig.getPrivateKeyFile() != null) {
            SnowflakeUtil.addKeyFileToProperties(properties, snowflakeConfig.getPrivateKeyFile(), snowflakeConfig.getPrivateKeyFilePassword(), getEventReporter());
        }
        return properties;
    }

    @Override
    protected Set<String> getAllDatabases(JdbcConfig config) throws SQLException {
        Set<String> ret = new HashSet<>();
        // Opened without a database, since SHOW DATABASES lists the databases across the account;
        // each row's name column is collected into a set, so repeats collapse.
        try (ResilientConnection connection = connect(config, null);
                Statement s = connection.getConnection().createStatement();
                ResultSet rs = s.executeQuery("SHOW DATABASES")) {
            while (rs.next()) {
                ret.add(rs.getString("name"));
            }
        }
        return ret;
    }

    @Override
    public Resource getDatabaseType() {
        return KosTerms.DB_TYPE_SNOWFLAKE;
    }

    @Override
    protected Set<String> getInformationSchemaNames() {
        // This is the name getSchemasAlteredSince leaves out unless information schemas are
        // included.
        return Set.of("INFORMATION_SCHEMA");
    }

    /**
     * Snowflake keeps a view's whole CREATE statement as its definition.
     */
    @Override
    protected String getViewSql(JdbcConfig config, String databaseName, BaseTableMetadata baseTableMetadata) {
        // Stays null when no view row matches or the query fails; a failure is only logged as a
        // warning, so the collection goes on without this view's lineage.
        String ret = null;
        try (ResilientConnection connection = connect(config, databaseName);
                PreparedStatement s = connection.getConnection().prepareStatement(
                        "SELECT VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
            s.setString(1, baseTableMetadata.getParentTableSchemaName());
            s.setString(2, baseTableMetadata.getTableName());
            try (ResultSet rs = s.executeQuery()) {
                if (rs.next()) {
                    ret = rs.getString(1);
                }
            }
        } catch (SQLException e) {
            log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Lineage, "Unable to read the definition of view "
                    + baseTableMetadata.getParentTableSchemaName() + "." + baseTableMetadata.getTableName() + ". Skipping its lineage.",
                    "Ensure the role used can read INFORMATION_SCHEMA.VIEWS.", e));
        }
        return ret;
    }

    @Override
    public JdbcDialect getJdbcDialect() {
        // A new anonymous dialect is built on every call.
        return new JdbcDialect() {
            @Override
            public Set<String> getIntegralTypes() {
                return Set.of("INT", "INTEGER", "BIGINT", "SMALLINT", "TINYINT", "BYTEINT");
            }

            @Override
            public Set<String> getFractionalTypes() {
                return Set.of("NUMBER", "DECIMAL", "NUMERIC", "FLOAT", "FLOAT4", "FLOAT8", "DOUBLE", "DOUBLE PRECISION", "REAL");
            }

            @Override
            public Set<String> getStringTypes() {
                return Set.of("VARCHAR", "CHAR", "CHARACTER", "STRING", "TEXT");
            }

            /**
             * Snowflake reports every fixed-point column as NUMBER; a scale of 0 makes it integral.
             */
            @Override
            public boolean isIntegral(String typeName, int decimalDigits) {
                // NUMBER appears among the fractional types, so the scale decides: NUMBER with 0
                // decimal digits is integral, while NUMBER with 2 is not made integral by this
                // rule.
                return JdbcDialect.super.isIntegral(typeName, decimalDigits)
                        || (decimalDigits == 0 && "NUMBER".equalsIgnoreCase(typeName));
            }

            @Override
            public String generateSamplingString(int targetSampleSize, int samplePercent) {
                // The target sample size is ignored and only the percentage is used, so 10 percent
                // yields SAMPLE (10).
                return "SAMPLE (" + samplePercent + ")";
            }
        };
    }

    @Override
    protected final String getCollectorName() {
        return COLLECTOR_NAME;
    }
}
