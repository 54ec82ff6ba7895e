/*
 * Harvests metadata and column lineage from a Denodo virtual database server over JDBC, plugging
 * Denodo-specific SQL and VQL queries into the shared JDBC collector flow. Denodo is treated as
 * having no schemas, so the database (catalog) takes the schema's place in naming, metadata lookup
 * and qualified table names. For base views, source columns come from GET_SOURCE_COLUMNS, and the
 * owning JDBC wrapper's VQL description is parsed for the remote server and catalog so lineage can
 * point into another database asset. Other views are classified from view_dependencies(): derived
 * views go through the inherited definition-SQL parsing, interface views use COLUMN_DEPENDENCIES,
 * and every resulting edge is added to the catalog model.
 */
package org.garvora.collectors.denodo;

import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.net.HostAndPort;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.jena.rdf.model.Resource;
import org.garvora.KosCollectorsTerms;
import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollector;
import org.garvora.collectors.jdbc.ConnectionFactory;
import org.garvora.collectors.jdbc.DatabaseAsset;
import org.garvora.collectors.jdbc.JdbcCollectorContext;
import org.garvora.collectors.jdbc.JdbcConfig;
import org.garvora.collectors.jdbc.JdbcDialect;
import org.garvora.collectors.jdbc.JdbcIriMint;
import org.garvora.collectors.jdbc.JdbcUrl;
import org.garvora.collectors.jdbc.ResilientConnection;
import org.garvora.collectors.jdbc.parsing.SourceColumn;
import org.garvora.external_ontologies.PROV;

@Slf4j
public class DenodoCollector extends AbstractJdbcCollector<JdbcConfig> {

    private static final String COLLECTOR_NAME = "Denodo";
    /**
     * Both view-type constants are stored as values in the view-type map and compared
     * case-insensitively against it, so their spelling must match what isViewType looks up.
     */
    private static final String DERIVED_VIEW_TYPE = "Derived";
    private static final String INTERFACE_VIEW_TYPE = "Interface";


    public DenodoCollector() {
    }

    public DenodoCollector(ConnectionFactory connectionFactory, @NonNull MetricRegistry metrics) {
        super(connectionFactory, metrics);
    }

    @Override
    protected String getCollectorName() {
        return COLLECTOR_NAME;
    }

    /**
     * Returning false makes the shared collector treat each database as flat; the catalog-based
     * overrides below depend on this.
     */
    @Override
    protected boolean supportsSchemas() {
        return false;
    }

    /**
     * With no schemas, the connection's current catalog (the Denodo database) is reported in the
     * schema's place.
     */
    @Override
    protected String getSchemaName(ResilientConnection conn) throws SQLException {
        return conn.getConnection().getCatalog();
    }

    /**
     * Builds a fresh anonymous dialect per call; only the type-name sets and table qualification
     * differ from the default dialect behaviour.
     */
    @Override
    public JdbcDialect getJdbcDialect() {
        return new JdbcDialect() {

            @Override
            public Set<String> getIntegralTypes() {
                return Set.of("int", "long");
            }

            @Override
            public Set<String> getFractionalTypes() {
                return Set.of("decimal", "double", "float");
            }

            @Override
            public Set<String> getStringTypes() {
                return Set.of("text");
            }

            // The schema argument is ignored, so names are qualified as database.table only,
            // matching the schema-less model.
            @Override
            public String createQualifiedTableName(String databaseName, String databaseSchema, String tableName) {
                return quoteId(databaseName, tableName);
            }

        };
    }

    @Override
    public String generateJdbcUrl(JdbcConfig config, String databaseName) {
        String host = config.getHost();
        Integer port = config.getPort();
        HostAndPort server = null;
        if (host != null) {
            server = port != null ? HostAndPort.fromParts(host, port) : HostAndPort.fromHost(host);
        }
        return server == null ? null : "jdbc:denodo://%s/%s".formatted(server.toString(), databaseName == null ? "" : databaseName);
    }

    @Override
    public Resource getDatabaseType() {
        return KosTerms.DB_TYPE_DENODO;
    }

    /**
     * Connects without selecting a database and reads the first column of each row of the VQL
     * "list databases" command; the set drops duplicate names.
     */
    @Override
    protected Set<String> getAllDatabases(JdbcConfig config) throws SQLException {

        Set<String> ret = new HashSet<>();
        try (ResilientConnection connection = connect(config, null);
             Statement s = connection.getConnection().createStatement();
             ResultSet rs = s.executeQuery("list databases")) {
            while (rs.next()) {
                ret.add(rs.getString(1));
            }
        }
        return ret;
    }

    /**
     * Because schemas are off, table metadata rows are grouped by the TABLE_CAT column instead of
     * a schema column.
     */
    @Override
    protected String getMetadataTableSchemParamName() {
        return "TABLE_CAT";
    }

    /**
     * Adds wasDerivedFrom edges from each base-view column to the column it reads in the remote
     * source database. The wrapper cache lives only for this call, so each base view starts with
     * an empty cache.
     */
    @Override
    protected void collectTableLineage(JdbcConfig config, JdbcIriMint mint, String databaseName, DatabaseAsset databaseAsset, BaseTableMetadata baseTableMetadata, Resource tableResource) {
        Map<String, Pair<String, String>> jdbcWrappersMap = new HashMap<>();
        var collectorContext = getCollectorContext();
        String tableName = baseTableMetadata.getTableName();
        if (collectorContext != null) {
            // Only the two literal values are escaped; they are embedded in single-quoted strings,
            // so a name containing a quote would otherwise break the query.
            String query = """
                    SELECT database_name,
                           view_name,
                           column_name,
                           source_schema_name,
                           source_table_name,
                           source_column_name
                    FROM GET_SOURCE_COLUMNS()
                    WHERE input_database_name = '%s'
                          AND input_view_name ='%s';
                    """.formatted(escapeLiteral(databaseName), escapeLiteral(tableName));
            // wrapper lookups run on their own statement so they do not close the result set being iterated
            try (ResilientConnection resilientConnection = connect(config, databaseName);
                 Statement s = resilientConnection.getConnection().createStatement();
                 Statement lookupStatement = resilientConnection.getConnection().createStatement();
                 ResultSet rs = s.executeQuery(query)
            ) {
                while (rs.next()) {
                    String baseViewName = rs.getString("view_name");
                    String columnName = rs.getString("column_name");
                    String sourceSchemaName = rs.getString("source_schema_name");
                    String sourceViewName = rs.getString("source_table_name");
                    String sourceColumnName = rs.getString("source_column_name");
                    // Runs up to two VQL lookups per row unless the database.view key is already
                    // cached; since rows here usually share one view name, later rows hit the
                    // cache once both parts have been parsed.
                    Pair<String, String> locationAndDatabase = getSourceLocationAndCatalogName(lookupStatement, databaseName, baseViewName, jdbcWrappersMap);
                    if (locationAndDatabase != null) {
                        Resource baseViewColumnIri = mint.coinColumnUri(databaseAsset, databaseName, baseViewName, columnName);
                        // The remote catalog decides whether the source column belongs to the
                        // current database asset or to a new one built for the remote server.
                        DatabaseAsset sourceDatabase = getDatabaseAssetForSourceDatabase(databaseAsset, locationAndDatabase.getLeft(), locationAndDatabase.getRight());
                        Resource sourceColumnIri = mint.coinColumnUri(sourceDatabase, sourceSchemaName, sourceViewName, sourceColumnName);
                        getCatalogModel().add(baseViewColumnIri, PROV.wasDerivedFrom, sourceColumnIri);
                    } else {
                        reportWarning("Cannot parse source catalog name for " + baseViewName + " base view from JDBC wrapper in " + databaseName + " database. Unable to coin IRI for source DB columns.");
                    }

                }
            } catch (SQLException e) {
                handleConnectionError("Unable to harvest lineage for " + tableName + " base view.", e);
            }
        } else {
            logMessageHandler.handleInfoMessage(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage, "Skipping harvesting of intra-database lineage for base view " + tableName + "; databases of type " + getDatabaseType() + " are not supported.");
        }
    }

    /**
     * The view-type map is rebuilt from the server on every call and passed down non-null, so
     * isViewType never has to load it again here.
     */
    @Override
    protected void collectViewLineage(JdbcConfig config, JdbcIriMint mint, String databaseName, DatabaseAsset databaseAsset, BaseTableMetadata baseTableMetadata, Resource viewResource, String viewDefinitionSql) {
        Map<String, String> viewTypeMap = initializeViewTypeMap(config, databaseName);
        String viewName = baseTableMetadata.getTableName();
        if (isDerivedView(config, databaseName, viewName, viewTypeMap)) {
            log.debug("Cleaned Denodo derived view definition SQL for view {}: {} ", viewName, viewDefinitionSql);
            // Derived views have a VQL definition, so the inherited SQL-parsing lineage is used
            // with the definition returned by getViewSql.
            super.collectViewLineage(config, mint, databaseName, databaseAsset, baseTableMetadata, viewResource, viewDefinitionSql);
        } else if (isInterfaceView(config, databaseName, viewName, viewTypeMap)) {
            collectInterfaceViewLineage(config, mint, databaseName, databaseAsset, baseTableMetadata);
        } else {
            reportInfo(logMessageHandler.handleInfoMessage(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage, "Unable to harvest lineage for view " + viewName + ". Lineage for this type is not supported."));
        }
    }

    /**
     * Returns the first column of the first row of DESC VQL VIEW for database.view, excluding
     * dependencies and drop statements; null is returned when no row comes back or the query
     * fails, after reporting the problem.
     */
    @Override
    protected String getViewSql(JdbcConfig config, String databaseName, BaseTableMetadata baseTableMetadata) {
        String viewName = baseTableMetadata.getTableName();
        String ret = null;
        try (ResilientConnection resilientConnection = connect(config, databaseName);
             Statement s = resilientConnection.getConnection().createStatement();
             ResultSet rs = s.executeQuery(("desc vql view %s ('includeDependencies'='no', 'dropElements'='no')").formatted(databaseName + "." + viewName))) {
            if (rs.next()) {
                ret = rs.getString(1);
            } else {
                reportWarning(logMessageHandler.handleWarningMessage(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage, "Unable to harvest definition for view " + viewName));
            }
        } catch (SQLException e) {
            handleConnectionError("Unable to harvest definition for view " + viewName, e);
        }
        return ret;
    }

    /**
     * Resolves a base view to a pair of (server location, remote catalog name) through its JDBC
     * wrapper, caching only complete pairs. If either part cannot be parsed, null is returned and
     * the next call for the same view queries the server again.
     */
    @VisibleForTesting
    protected Pair<String, String> getSourceLocationAndCatalogName(Statement s, String databaseName, String viewName, Map<String, Pair<String, String>> jdbcWrappersMap) throws SQLException {
        Pair<String, String> ret = jdbcWrappersMap.get(getViewMapKey(databaseName, viewName));
        if (ret != null) {
            log.debug("Found source location (server) and catalog (db) name for view {} in database {} in cache. Values: {} and {}.", viewName, databaseName, ret.getLeft(), ret.getRight());
            return ret;
        }
        String catalogName = null;
        String location = null;
        // The wrapper name comes from the view's own VQL; without it there is nothing to describe,
        // so the method falls through and returns null.
        String wrapperName = getBaseViewJdbcWrapper(s, databaseName, viewName);
        if (wrapperName != null) {
            String query = """
                    DESC VQL WRAPPER JDBC %s.%s;
                    """.formatted(databaseName, wrapperName);
            // Reusing the same statement as the wrapper-name lookup is possible because that
            // lookup has already closed its result set.
            ResultSet resultSet = s.executeQuery(query);
            if (resultSet.next()) {
                catalogName = parseCatalogName(resultSet.getString(1));
                if (catalogName != null) {
                    log.debug("Parsed source catalog (db) name via JDBC wrapper for view {} in database {}: '{}'", viewName, databaseName, catalogName);
                } else {
                    log.debug("Unable to parse source catalog (db) name via JDBC wrapper for view {} in database {}", viewName, databaseName);
                }
                // Both parses read the same first-column text, which holds the whole wrapper VQL
                // including its DATABASEURI and optional CATALOGNAME properties.
                location = parseLocation(resultSet.getString(1));
                if (location != null) {
                    log.debug("Parsed source location (server) via JDBC wrapper for view {} in database {}: '{}' ", viewName, databaseName, location);
                } else {
                    log.debug("Unable to parse source location (server) via JDBC wrapper for view {} in database {}", viewName, databaseName);
                }
            }
            if (catalogName != null && location != null) {
                // The pair is ordered location first and catalog second; collectTableLineage reads
                // it in that order via getLeft and getRight.
                ret = Pair.of(location, catalogName);
                jdbcWrappersMap.put(getViewMapKey(databaseName, viewName), ret);
            }
        }
        return ret;
    }


    /**
     * Takes the text between "WRAPPER (jdbc " and the next closing parenthesis, so "WRAPPER (jdbc
     * wr_sales)" yields wr_sales; returns null when the view is not JDBC-wrapped.
     */
    @VisibleForTesting
    protected String parseJdbcWrapperName(String desc) {
        String jdbcWrapper = null;
        Pattern pattern = Pattern.compile("WRAPPER \\(jdbc (.*?)\\)");
        Matcher matcher = pattern.matcher(desc);
        if (matcher.find()) {
            jdbcWrapper = matcher.group(1);
        }
        return jdbcWrapper;
    }

    @VisibleForTesting
    protected String parseLocation(String vqlJdbcWrapper) {
        String result = null;
        String jdbcUri = getDatabaseUri(vqlJdbcWrapper);
        if (jdbcUri != null) {
            Pattern hostNamePattern = Pattern.compile("jdbc:.+?://([^;/]+)");
            Matcher hostNameMatcher = hostNamePattern.matcher(jdbcUri);
            if (hostNameMatcher.find()) {
                result = hostNameMatcher.group(1);
            }
        }
        return result;
    }

    /**
     * An explicit CATALOGNAME='sales' property wins and yields sales. Otherwise the database part
     * of the wrapper's URI is used, with every slash removed; a null input gives null.
     */
    @VisibleForTesting
    protected String parseCatalogName(String vqlJdbcWrapper) {
        String result = null;
        if (vqlJdbcWrapper != null) {
            Pattern catalogNamePattern = Pattern.compile("CATALOGNAME='([^']+)'");
            Matcher catalogNameMatcher = catalogNamePattern.matcher(vqlJdbcWrapper);
            if (catalogNameMatcher.find()) {
                result = catalogNameMatcher.group(1);
            } else {
                String jdbcUri = getDatabaseUri(vqlJdbcWrapper);
                if (jdbcUri != null) {
                    JdbcUrl jdbcUrl = extractUrlDetails(jdbcUri);
                    if (jdbcUrl != null) {
                        String database = jdbcUrl.getDatabase();
                        if (database != null) {
                            database = database.replaceAll("/", "");
                        }
                        result = database;
                    }
                }
            }

        }
        return result;
    }

    /**
     * Returns the quoted DATABASEURI value from wrapper VQL, or null when absent. Unlike the
     * CATALOGNAME pattern, this one requires exactly one space on each side of the equals sign.
     */
    private String getDatabaseUri(String vqlJdbcWrapper) {
        String result = null;
        Pattern databaseUriPattern = Pattern.compile("DATABASEURI = '([^']+)'");
        Matcher databaseUriMatcher = databaseUriPattern.matcher(vqlJdbcWrapper);
        if (databaseUriMatcher.find()) {
            result = databaseUriMatcher.group(1);
        }
        return result;
    }

    /**
     * Keeps the current asset when the remote catalog name matches it ignoring case or is null;
     * otherwise builds a new asset named and identified by the remote catalog, located on the
     * remote server and sharing the current context and sub-context.
     */
    private DatabaseAsset getDatabaseAssetForSourceDatabase(DatabaseAsset databaseAsset, String sourceLocation, String sourceDatabaseName) {
        DatabaseAsset ret = databaseAsset;
        if (sourceDatabaseName != null) {
            if (!databaseAsset.getName().equalsIgnoreCase(sourceDatabaseName)) {
                ret = DatabaseAsset.builder()
                        .name(sourceDatabaseName)
                        .context(databaseAsset.getContext())
                        .subContext(databaseAsset.getSubContext())
                        .location(sourceLocation)
                        .id(sourceDatabaseName)
                        .build();
            }
        }
        return ret;
    }

    /**
     * Describes the base view in VQL and parses the wrapper name from the first column of the
     * first row; an empty result or a non-JDBC view gives null.
     */
    private String getBaseViewJdbcWrapper(Statement s, String databaseName, String viewName) throws SQLException {
        String jdbcWrapper = null;
        String query = """
                 DESC VQL VIEW %s.%s;
                """.formatted(databaseName, viewName);
        try (ResultSet rs = s.executeQuery(query)) {
            if (rs.next()) {
                String desc = rs.getString(1);
                jdbcWrapper = parseJdbcWrapperName(desc);
                if (jdbcWrapper != null) {
                    log.debug("Found JDBC wrapper for baseview {} in database {}: {}", viewName, databaseName, jdbcWrapper);
                } else {
                    log.debug("Unable to find JDBC wrapper for baseview {} in database {}", viewName, databaseName);
                }
            }
        }
        return jdbcWrapper;
    }

    /**
     * Adds selectsDataFrom edges from each interface-view column to the column it depends on,
     * using the server's column dependency function limited to this view's own rows with a named
     * dependency column.
     */
    private void collectInterfaceViewLineage(JdbcConfig config, JdbcIriMint mint, String databaseName, DatabaseAsset databaseAsset, BaseTableMetadata baseTableMetadata) {
        var collectorContext = getCollectorContext();
        String tableName = baseTableMetadata.getTableName();
        if (collectorContext != null) {
            String query = """
                         SELECT *
                         FROM COLUMN_DEPENDENCIES()
                         WHERE input_view_database_name = '%s'
                               AND input_view_name = '%s'
                               AND dependency_column_name IS NOT NULL
                               AND view_name = '%s'
                    """.formatted(escapeLiteral(databaseName), escapeLiteral(tableName), escapeLiteral(tableName));
            try (ResilientConnection resilientConnection = connect(config, databaseName);
                 Statement s = resilientConnection.getConnection().createStatement();
                 ResultSet rs = s.executeQuery(query)
            ) {
                while (rs.next()) {
                    String iViewName = rs.getString("view_name");
                    String iColumnName = rs.getString("column_name");
                    String sourceDbName = rs.getString("dependency_database_name");
                    String sourceViewName = rs.getString("dependency_name");
                    String sourceColumnName = rs.getString("dependency_column_name");
                    // Dependencies on the "*" pseudo-column are skipped, since they name no single
                    // source column to link to.
                    if (!getAggregationColumnNames().contains(sourceColumnName)) {
                        // The dependency database is used as both schema and database name,
                        // consistent with the schema-less naming used for all Denodo assets.
                        var selectSourceColumn = SourceColumn.builder()
                                .name(sourceColumnName)
                                .tableName(sourceViewName)
                                .schemaName(sourceDbName)
                                .databaseName(sourceDbName)
                                .build();
                        Resource interfaceViewColumnIri = mint.coinColumnUri(databaseAsset, databaseName, iViewName, iColumnName);
                        // The collector context decides which database asset the source column
                        // belongs to, so the target IRI may fall outside the current database.
                        Resource sourceViewColumnIri = mint.coinColumnUri(collectorContext.buildSourceColumnDatabaseAsset(databaseAsset, selectSourceColumn), selectSourceColumn.getSchemaName(), selectSourceColumn.getTableName(), selectSourceColumn.getName());
                        getCatalogModel().add(interfaceViewColumnIri, KosTerms.selectsDataFrom, sourceViewColumnIri);
                    }
                }
            } catch (SQLException e) {
                handleConnectionError("Unable to harvest lineage for " + tableName + " interface view.", e);
            }
        } else {
            logMessageHandler.handleInfoMessage(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage, "Skipping harvesting of intra-database lineage for interface view " + tableName + "; databases of type " + getDatabaseType() + " are not supported.");
        }
    }

    // doubles single quotes so a value can be placed inside a quoted SQL string literal
    private String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private Collection<String> getAggregationColumnNames() {
        return List.of("*");
    }

    /**
     * Only views recorded as interface views in the map count; views missing from the map are
     * neither interface nor derived.
     */
    private boolean isInterfaceView(JdbcConfig config, String databaseName, String view, Map<String, String> viewTypeMap) {
        return isViewType(config, databaseName, view, INTERFACE_VIEW_TYPE, viewTypeMap);
    }

    private boolean isDerivedView(JdbcConfig config, String databaseName, String view, Map<String, String> viewTypeMap) {
        return isViewType(config, databaseName, view, DERIVED_VIEW_TYPE, viewTypeMap);
    }

    /**
     * Loads the map from the server when none is passed; the key is database.view, and a missing
     * key gives a null lookup, which never equals the type.
     */
    private boolean isViewType(JdbcConfig config, String databaseName, String view, String type, Map<String, String> viewTypeMap) {
        if (viewTypeMap == null) {
            viewTypeMap = initializeViewTypeMap(config, databaseName);
        }
        return type.equalsIgnoreCase(viewTypeMap.get(getViewMapKey(databaseName, view)));
    }

    /**
     * Classifies every view that depends on a base view: views whose type reads Interface
     * (ignoring case) are marked Interface and every other type is marked Derived. On a query
     * failure the error is reported and the map returned is empty or partial, so affected views
     * fall into the unsupported branch of collectViewLineage.
     */
    private Map<String, String> initializeViewTypeMap(JdbcConfig config, String databaseName) {
        Map<String, String> viewTypeMap = new HashMap<>();
        try (
                ResilientConnection resilientConnection = connect(config, databaseName);
                Statement s = resilientConnection.getConnection().createStatement();
                ResultSet rs = s.executeQuery("""
                                SELECT DISTINCT view_database_name,
                                       view_name,
                                       view_type,
                                       dependency_type
                                FROM view_dependencies()
                                WHERE (dependency_type = 'Base View')
                        """)) {
            while (rs.next()) {
                String dbName = rs.getString("view_database_name");
                String viewName = rs.getString("view_name");
                String viewType = rs.getString("view_type");
                if (INTERFACE_VIEW_TYPE.equalsIgnoreCase(viewType)) {
                    // DISTINCT spans all four columns, so a view can appear on several rows;
                    // putIfAbsent keeps the first type seen for each key.
                    viewTypeMap.putIfAbsent(getViewMapKey(dbName, viewName), INTERFACE_VIEW_TYPE);
                    log.debug("Interface view found: %s.%s".formatted(dbName, viewName));
                } else {
                    viewTypeMap.putIfAbsent(getViewMapKey(dbName, viewName), DERIVED_VIEW_TYPE);
                    log.debug("Derived view found: %s.%s".formatted(dbName, viewName));
                }
            }
        } catch (SQLException e) {
            handleConnectionError("Unable to harvest view types. Lineage will not be harvested.", e);
        }
        return viewTypeMap;
    }

    /**
     * Keys join database and view with a dot, for example sales.orders; both the view-type map and
     * the wrapper cache use this form, so lookups must build keys the same way.
     */
    private String getViewMapKey(String databaseName, String view) {
        return databaseName + "." + view;
    }
}
