/*
 * Tries to catalog column-level lineage for one Power BI table defined by a SQL expression, by
 * parsing and resolving that SQL against its source database. parseLineageFromTableSQL checks that
 * a collector context exists and that credentials are mapped. It then sets up a
 * SelectResolutionContext whose connection provider calls getResilientConnectionFor, and parses
 * the cleaned SQL with JSqlParser. Only a select that parses and resolves is handed to
 * PowerBITableLineageCatalogWriter. Missing context, missing credentials, parse or resolve failure
 * and connection problems are each reported as warnings, an error-handler call or a log line, and
 * are never thrown.
 */
package org.garvora.collectors.powerbi.parsing.sql;

import java.util.Properties;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.KosCollectorsTerms;
import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.ConnectionFactory;
import org.garvora.collectors.jdbc.DatabaseConnectionCache;
import org.garvora.collectors.jdbc.JdbcCollectorContext;
import org.garvora.collectors.jdbc.JdbcIriMint;
import org.garvora.collectors.jdbc.ResilientConnection;
import org.garvora.collectors.jdbc.denodo.DenodoDatabaseUtil;
import org.garvora.collectors.jdbc.oracle.OracleUtil;
import org.garvora.collectors.jdbc.parsing.ConnectionProvider;
import org.garvora.collectors.jdbc.parsing.ErrorHandler;
import org.garvora.collectors.jdbc.parsing.JSqlParser;
import org.garvora.collectors.jdbc.parsing.ParsedSelect;
import org.garvora.collectors.jdbc.parsing.SelectResolutionContext;
import org.garvora.collectors.jdbc.postgres.PostgresUtil;
import org.garvora.collectors.jdbc.redshift.RedshiftUtil;
import org.garvora.collectors.jdbc.snowflake.SnowflakeUtil;
import org.garvora.collectors.jdbc.sqlserver.SqlServerUtil;
import org.garvora.collectors.powerbi.DatabaseInfo;
import org.garvora.collectors.powerbi.PowerBiCollector;
import org.garvora.collectors.powerbi.PowerBiIriMint;
import org.garvora.collectors.powerbi.model.PowerBITable;
import org.garvora.collectors.powerbi.parsing.DataSourceExpressionInfo;
import org.garvora.events.EventReporter;
import org.garvora.events.KosCollectorEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state, so one instance can serve any number of tables, and the static helpers can be
 * called without an instance.
 */
public class PowerBISourceSQLParser {

    private static final Logger log = LoggerFactory.getLogger(PowerBISourceSQLParser.class);

    /**
     * Returns the parsed select, or null when the context or credentials are missing, or when
     * parsing gives nothing. A select that failed to resolve is still returned, even though no
     * lineage was written for it.
     */
    public ParsedSelect parseLineageFromTableSQL(KosCollectorLogMessageHandler logMessageHandler, EventReporter eventReporter,
                                                 Model catalogModel, Resource catalogResource,
                                                 ConnectionFactory connectionFactory, DatabaseConnectionCache connectionCache,
                                                 JdbcCollectorContext collectorContext, PowerBiIriMint powerBiIriMint,
                                                 JdbcIriMint mint, String tenantId,
                                                 String tableParentName, Resource powerbiTableResource,
                                                 PowerBITable powerbiTable, DatabaseInfo dbInfo, DataSourceExpressionInfo sourceExpressionInfo) {
        // Stays null on every path that does not reach the parser.
        ParsedSelect parsedSelect = null;
        // A null collector context is reported as an unsupported adapter type, so nothing is
        // parsed.
        if (collectorContext != null) {
            // Parsing needs a username plus either a password or a Snowflake private key file.
            // This matches the credential pairs that getResilientConnectionFor can use.
            if (dbInfo.getDatasourceMappingValue().getDatabaseUsername() != null && (dbInfo.getDatasourceMappingValue().getDatabasePassword() != null || dbInfo.getDatasourceMappingValue().getSnowflakePrivateKeyFile() != null)) {
                // A writer is built per call, carrying the schemaless flag of this expression so
                // that source columns are minted under the right schema.
                PowerBITableLineageCatalogWriter tableLineageCatalogWriter =
                        new PowerBITableLineageCatalogWriter(tenantId, catalogModel, mint, powerBiIriMint,sourceExpressionInfo.isSchemalessDatabase());
                // Errors raised from here on are reported through this handler against the Power
                // BI table resource and the catalog resource, rather than thrown.
                ErrorHandler errorHandler = tableLineageCatalogWriter.getResourceStatusReportingErrorHandler(powerbiTableResource, catalogResource);
                try {
                    // Build a SelectResolutionContext and parse and catalog the SQL lineage
                    ConnectionProvider connectionProvider = () -> getResilientConnectionFor(dbInfo, sourceExpressionInfo, connectionFactory, eventReporter, connectionCache);

                    // The access resolver receives the same provider as the resolution context.
                    // Because the provider is a lambda, no connection is created until something
                    // invokes it.
                    collectorContext.getAccessResolver().init(connectionProvider, dbInfo.getDatabaseAsset().getName());
                    var selectResolutionContext = SelectResolutionContext.builder()
                            .databaseLocation(dbInfo.getDatabaseAsset().getLocation())
                            .connectionProvider(connectionProvider)
                            .databaseName(dbInfo.getDatabaseAsset().getName())
                            .collectorContext(collectorContext)
                            .schemaName(sourceExpressionInfo.getSchemaName())
                            .cacheContexts(true).build();
                    // The error and log handlers are set after build(), and must be in place
                    // before resolve() runs so that resolution problems reach them.
                    selectResolutionContext.setErrorHandler(errorHandler);
                    selectResolutionContext.setLogMessageHandler(logMessageHandler);

                    // Remove unnecessary quotes
                    String preCleanedSql = removeExtraQuotes(sourceExpressionInfo.getSqlExpression());

                    // The SQL is cleaned before parsing, so a doubled quote such as ""Sales""
                    // reaches the parser as "Sales".
                    parsedSelect = new JSqlParser(errorHandler, logMessageHandler, collectorContext.getSqlPreprocessor()).parseSelectStatement(preCleanedSql);
                    // The && short-circuits, so resolve() is never called on a null parse. Lineage
                    // is written only when resolve() returns true.
                    if (parsedSelect != null && parsedSelect.resolve(selectResolutionContext)) {
                        tableLineageCatalogWriter.writeLineageStatements(logMessageHandler, selectResolutionContext, dbInfo, tableParentName, powerbiTable, parsedSelect, collectorContext);
                        log.debug("Table-level lineage for Power BI table \"" + powerbiTable.getName() + "\" successfully cataloged to the database source columns.");
                    } else {
                        // The handler receives a null throwable here, because this failure comes
                        // from a null parse or a false resolve, not from an exception.
                        errorHandler.handleError(logMessageHandler, "Unable to parse SQL expression for Power BI table " + powerbiTable.getName() + " so unable to catalog column-level lineage for this table to the database source columns. See the log for more information.", null);
                    }
                } catch (Exception e) {
                    // Catches failures from resolution, connection lookup and catalog writing
                    // alike. Any statements added before the failure remain in the model.
                    errorHandler.handleError(logMessageHandler, "Unexpected exception encountered harvesting intra-database lineage information for Power BI Table " + powerbiTable.getName(), e);
                }
            } else {
                log.debug("Current data source: " + dbInfo.getDatasourceMappingValue());
                // Credentials are missing for this source, so a warning event names the mapped
                // host in its recommended action, and null is returned.
                KosCollectorEvent event = KosCollectorEvent.builder()
                        .level(KosCollectorsTerms.CollectorExecutionMessageLevelEnum.Warning)
                        .type(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage)
                        .message("Unable to harvest column-level lineage for a Power BI table which uses a SQL expression. No database credentials provided for the database source.")
                        .recommendedAction("Provide database credentials in the data source mapping file for database host: " + dbInfo.getDatasourceMappingValue().getHost())
                        .source(getClass())
                        .build();
                eventReporter.reportEvent(event);
            }
        } else {
            // This warning names the data source type from the expression and gives no recommended
            // action.
            KosCollectorEvent event = KosCollectorEvent.builder()
                    .level(KosCollectorsTerms.CollectorExecutionMessageLevelEnum.Warning)
                    .type(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage)
                    .message("Unable to harvest column-level lineage for Power BI SQL expression with adapter type of " +
                            sourceExpressionInfo.getDataSourceType() +
                            ". This database/adapter type is not currently supported.")
                    .source(getClass())
                    .build();
            eventReporter.reportEvent(event);
        }
        return parsedSelect;
    }

    /**
     * Replaces each run of two double quotes with one, scanning left to right without overlap. For
     * example, ""a"" becomes "a", three quotes become two, and four become two. A null argument
     * throws NullPointerException.
     */
    public static String removeExtraQuotes(String sqlExpression) {
        return sqlExpression.replaceAll("\"{2}", "\"");
    }

    /**
     * Chooses a JDBC URL builder by database type and asks the connection cache for a connection.
     * On every failure path it reports a warning event and returns null instead of throwing.
     */
    private static ResilientConnection getResilientConnectionFor(DatabaseInfo dbInfo, DataSourceExpressionInfo info, ConnectionFactory connectionFactory, EventReporter eventReporter, DatabaseConnectionCache connectionCache) {
        String databaseUser = dbInfo.getDatasourceMappingValue().getDatabaseUsername();
        String databasePassword = dbInfo.getDatasourceMappingValue().getDatabasePassword();
        String databaseHost = dbInfo.getDbResourceKey().getHost();
        // A port of zero or less becomes null, so the URL builders receive no port. For example, 0
        // gives null, while 5432 is passed through unchanged.
        Integer port = dbInfo.getDbResourceKey().getPort() > 0 ? dbInfo.getDbResourceKey().getPort() : null;

        ResilientConnection resilientConnection = null;
        // Shared by the two missing-credential warnings below.
        String missingCredentialsRecommendation = "Provide database credentials in the data source mapping file (specified via the --datasource-mapping-file option) for database host: " + databaseHost;

        // Snowflake is checked before the host null test, so a Snowflake source with a null host
        // still reaches SnowflakeUtil.makeJdbcUrl.
        if (KosTerms.DB_TYPE_SNOWFLAKE.equals(dbInfo.getDbTypeResource())) {
            String role = dbInfo.getDatasourceMappingValue().getSnowflakeRole();
            // A warehouse set in the mapping file wins. Otherwise the warehouse named in the Power
            // BI expression is used.
            String warehouse = dbInfo.getDatasourceMappingValue().getSnowflakeWarehouse() == null ? info.getWarehouseName() : dbInfo.getDatasourceMappingValue().getSnowflakeWarehouse();

            // Without a role no URL is built and the connection stays null.
            if (role != null) {
                String jdbcUrl = SnowflakeUtil.makeJdbcUrl(databaseHost, role, dbInfo.getDatasourceMappingValue().getSnowflakeApplication(), warehouse);
                // A password takes precedence: when both a password and a key file are mapped,
                // password authentication is used.
                if (databaseUser != null && databasePassword != null) {
                    resilientConnection = connectionCache.getConnection(connectionFactory, jdbcUrl, databaseUser, databasePassword);
                } else if (databaseUser != null) {
                    String snowflakeKeyFile = dbInfo.getDatasourceMappingValue().getSnowflakePrivateKeyFile();
                    String snowflakeKeyFilePassword = dbInfo.getDatasourceMappingValue().getSnowflakePrivateKeyFilePassword();
                    if (snowflakeKeyFile != null) {
                        try {
                            // The user goes into the properties here, and SnowflakeUtil adds the
                            // key material. The cache is then keyed on the URL and these
                            // properties rather than on a password.
                            Properties properties = new Properties();
                            properties.put("user", databaseUser);
                            SnowflakeUtil.addKeyFileToProperties(properties, snowflakeKeyFile, snowflakeKeyFilePassword, eventReporter);
                            resilientConnection = connectionCache.getConnection(connectionFactory, jdbcUrl, properties);
                        } catch (Exception ex) {
                            eventReporter.reportEvent(
                                    KosCollectorEvent.builder()
                                            .level(KosCollectorsTerms.CollectorExecutionMessageLevelEnum.Warning)
                                            .type(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Connection)
                                            .throwable(ex)
                                            .source(PowerBiCollector.class)
                                            .message("Unable to create a connection to Snowflake using the private key file " + snowflakeKeyFile + ". Unable to harvest column-level lineage.")
                                            .build());
                        }
                    }
                } else {
                    // Reached when a role is set but no username is mapped.
                    eventReporter.reportEvent(
                            KosCollectorEvent.builder()
                                    .level(KosCollectorsTerms.CollectorExecutionMessageLevelEnum.Warning)
                                    .type(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Connection)
                                    .source(PowerBiCollector.class)
                                    .message("No database credentials obtained from the --datasource-mapping-file for " + databaseHost + ". Unable to harvest column-level lineage for Power BI tables which use this database.")
                                    .recommendedAction(missingCredentialsRecommendation)
                                    .build());
                }
            } else {
                eventReporter.reportEvent(
                        KosCollectorEvent.builder()
                                .level(KosCollectorsTerms.CollectorExecutionMessageLevelEnum.Warning)
                                .type(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Connection)
                                .source(PowerBiCollector.class)
                                .message("Unable to connect to Snowflake without a role being specified in the data source mapping file for Snowflake databases")
                                .recommendedAction("Provide a role in the Snowflake database credentials in the data source mapping file for the Snowflake database host:" + databaseHost)
                                .build());
            }
        } else if (databaseHost != null) {
            // Every non-Snowflake type needs both a username and a password, since key-file
            // authentication is handled only in the Snowflake branch.
            if (databaseUser != null && databasePassword != null) {
                // Each supported type builds its URL from the host, the optional port and the
                // database asset name, then uses the same cache lookup.
                if (KosTerms.DB_TYPE_REDSHIFT.equals(dbInfo.getDbTypeResource())) {
                    String jdbcUrl = RedshiftUtil.makeJdbcUrl(databaseHost, port, dbInfo.getDatabaseAsset().getName());
                    resilientConnection = connectionCache.getConnection(connectionFactory, jdbcUrl, databaseUser, databasePassword);
                } else if (KosTerms.DB_TYPE_POSTGRESQL.equals(dbInfo.getDbTypeResource())) {
                    String jdbcUrl = PostgresUtil.makeJdbcUrl(databaseHost, port, dbInfo.getDatabaseAsset().getName());
                    resilientConnection = connectionCache.getConnection(connectionFactory, jdbcUrl, databaseUser, databasePassword);
                } else if (KosTerms.DB_TYPE_SQLSERVER.equals(dbInfo.getDbTypeResource())) {
                    String jdbcUrl = SqlServerUtil.makeJdbcUrl(databaseHost, port, dbInfo.getDatabaseAsset().getName());
                    resilientConnection = connectionCache.getConnection(connectionFactory, jdbcUrl, databaseUser, databasePassword);
                } else if (KosTerms.DB_TYPE_ORACLE.equals(dbInfo.getDbTypeResource())) {
                    String jdbcUrl = OracleUtil.makeJdbcUrl(databaseHost, port, dbInfo.getDatabaseAsset().getName(), false, true);
                    resilientConnection = connectionCache.getConnection(connectionFactory, jdbcUrl, databaseUser, databasePassword);
                } else if (KosTerms.DB_TYPE_DENODO.equals(dbInfo.getDbTypeResource())) {
                    // The Denodo URL is built from the host and database name only, so any port
                    // found above is not used.
                    String jdbcUrl = DenodoDatabaseUtil.getJdbcUrl(databaseHost, dbInfo.getDatabaseAsset().getName());
                    resilientConnection = connectionCache.getConnection(connectionFactory, jdbcUrl, databaseUser, databasePassword);
                } else {
                    // Credentials are present but the type has no URL builder here, so the
                    // connection stays null.
                    eventReporter.reportEvent(
                            KosCollectorEvent.builder()
                                    .level(KosCollectorsTerms.CollectorExecutionMessageLevelEnum.Warning)
                                    .type(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Connection)
                                    .source(PowerBiCollector.class)
                                    .message("Cannot connect to databases of type " + dbInfo.getDbTypeResource() + " because it is currently unsupported for SQL parsing in Power BI expressions.")
                                    .build());
                }
            } else {
                // Reached when a host is known but the username or password is missing.
                eventReporter.reportEvent(
                        KosCollectorEvent.builder()
                                .level(KosCollectorsTerms.CollectorExecutionMessageLevelEnum.Warning)
                                .type(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Connection)
                                .source(PowerBiCollector.class)
                                .message("No database credentials obtained from the data source mapping file for " + databaseHost + ". Unable to harvest lineage to database sources for any Power BI Tables that use this database.")
                                .recommendedAction(missingCredentialsRecommendation)
                                .build());
            }
        } else {
            // A non-Snowflake source with no host cannot be connected to at all.
            eventReporter.reportEvent(
                    KosCollectorEvent.builder()
                            .level(KosCollectorsTerms.CollectorExecutionMessageLevelEnum.Warning)
                            .type(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Connection)
                            .source(PowerBiCollector.class)
                            .message("Missing database host, unable to connect to database")
                            .build());
        }
        // Null whenever any branch above reported a warning instead of connecting.
        return resilientConnection;
    }
}
