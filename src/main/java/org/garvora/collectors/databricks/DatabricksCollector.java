/*
 * Harvests metadata from a Databricks workspace into the RDF catalog model by extending the
 * generic JDBC collector with the Databricks JDBC URL, SQL dialect, credential rules and a set of
 * hook overrides. Table details come from DESCRIBE statements. When the Unity Catalog flag that
 * initContext stores in the environment context is true, tags also come from each catalog's
 * information_schema views. After a schema's standard conversion, table and column lineage are
 * read from the system.access lineage tables, following tables into other catalogs until no new
 * ones appear and resolving unknown tables through DatabricksApi. After conversion, the workspace
 * folder tree, jobs with their tasks and clusters, storage credentials and external locations are
 * added, with S3 paths cataloged as bucket and object resources. SQL failures while reading single
 * tables, tags, lineage queries or workspace objects are caught and reported, so later items are
 * still processed.
 */
package org.garvora.collectors.databricks;

import com.codahale.metrics.NoopMetricRegistry;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.net.HostAndPort;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.Triple;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.vocabulary.RDF;
import org.garvora.AWSS3KosTerms;
import org.garvora.CollectorException;
import org.garvora.DatabricksKosTerms;
import org.garvora.KosCollectorsTerms;
import org.garvora.KosConfig;
import org.garvora.KosTerms;
import org.garvora.aws.s3.S3Bucket;
import org.garvora.aws.s3.S3Object;
import org.garvora.collectors.databricks.api.DatabricksApi;
import org.garvora.collectors.databricks.model.AbstractColumnInfo;
import org.garvora.collectors.databricks.model.AbstractTableInfo;
import org.garvora.collectors.databricks.model.AbstractWorkSpaceObject;
import org.garvora.collectors.databricks.model.CatalogColumnInfo;
import org.garvora.collectors.databricks.model.CatalogTableInfo;
import org.garvora.collectors.databricks.model.Folder;
import org.garvora.collectors.databricks.model.LineageColumnInfo;
import org.garvora.collectors.databricks.model.LineageTableInfo;
import org.garvora.collectors.databricks.model.Notebook;
import org.garvora.collectors.databricks.model.cluster.AwsAttributes;
import org.garvora.collectors.databricks.model.cluster.Cluster;
import org.garvora.collectors.databricks.model.job.EmailNotifications;
import org.garvora.collectors.databricks.model.job.GitSource;
import org.garvora.collectors.databricks.model.job.Job;
import org.garvora.collectors.databricks.model.job.JobCluster;
import org.garvora.collectors.databricks.model.job.JobRun;
import org.garvora.collectors.databricks.model.job.Schedule;
import org.garvora.collectors.databricks.model.job.WebhookNotifications;
import org.garvora.collectors.databricks.model.job.task.Task;
import org.garvora.collectors.databricks.model.job.task.TaskLibrary;
import org.garvora.collectors.jdbc.AbstractJdbcCollector;
import org.garvora.collectors.jdbc.ConnectionFactory;
import org.garvora.collectors.jdbc.DatabaseAsset;
import org.garvora.collectors.jdbc.DefaultJdbcIriMintFactory;
import org.garvora.collectors.jdbc.JdbcDialect;
import org.garvora.collectors.jdbc.JdbcIriMint;
import org.garvora.collectors.jdbc.ResilientConnection;
import org.garvora.collectors.jdbc.parsing.ParsedSelect;
import org.garvora.collectors.jdbc.parsing.SqlParser;
import org.garvora.external_ontologies.PROV;
import org.garvora.util.InstrumentationUtil;
import org.garvora.util.JsonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills the JDBC collector's hooks for Databricks and writes all graph output into the inherited
 * catalogModel. Each DatabricksApi it uses is built per call from the host, retry count and retry
 * delay in the configuration.
 */
public class DatabricksCollector extends AbstractJdbcCollector<DatabricksConfiguration> {

    private static final Logger log = LoggerFactory.getLogger(DatabricksCollector.class);

    /**
     * Name returned by getCollectorName.
     */
    static final String COLLECTOR_NAME = "Databricks";

    /**
     * Labels read back from the extended metadata map that buildBaseTableMetadataMap fills from
     * DESCRIBE TABLE EXTENDED rows, where each row's col_name value becomes the key and its
     * data_type value the entry.
     */
    private static final String EXTENDED_METADATA_KEY_LOCATION = "Location";
    private static final String EXTENDED_METADATA_KEY_PROVIDER = "Provider";
    private static final String EXTENDED_METADATA_KEY_TYPE = "Type";
    /**
     * Result-set column names in DESCRIBE TABLE EXTENDED output: the first holds the row label,
     * the second that label's value.
     */
    private static final String EXTENDED_METADATA_KEY_COLUMN_NAME = "col_name";
    private static final String EXTENDED_METADATA_VALUE_COLUMN_NAME = "data_type";

    /**
     * Key of the boolean that initContext stores in the environment context and
     * isUnityCatalogEnabled reads back; both must use this same string.
     */
    private static final String COLLECTOR_ENVIRONMENT_CONTEXT_UNITY_CATALOG_ENABLED = "isUnityCatalogEnabled";

    /**
     * Fetch size hint set on each lineage statement before it runs, since lineage queries can
     * return many rows.
     */
    protected static final int LINEAGE_RESULTSET_FETCH_SIZE = 1000;

    /**
     * Prefix that marks a lineage path or an external location URL as S3, routing it to
     * catalogS3Resource.
     */
    protected static final String S3_PREFIX = "s3://";

    /**
     * Uses the base class defaults for connection creation and metrics.
     */
    public DatabricksCollector() {
        super();
    }

    /**
     * Lets callers supply the connection factory; metrics go to a Codahale no-op registry, so
     * nothing is recorded.
     */
    public DatabricksCollector(ConnectionFactory connectionFactory) {
        super(connectionFactory, new NoopMetricRegistry());
    }
    
    public static String makeJdbcUrl(String host, Integer port, String httpPath, String database) {
    	HostAndPort server = null;
    	if (host != null) {
    		// Without a port, HostAndPort prints just the host, so the URL carries no :port part.
    		if (port != null) {
    			server = HostAndPort.fromParts(host, port);
    		} else {
    			server = HostAndPort.fromHost(host);
    		}
    	}

    	String url = String.format("jdbc:databricks://%s;HttpPath=%s;AuthMech=3;EnableArrow=0;UserAgentEntry=datadotworld/%s", server, httpPath, KosConfig.getVersion());
    	
    	// The catalog option is appended only when a database name is given; when generateJdbcUrl
    	// gets a null name, the URL names no catalog.
    	if (database != null) {
    		url += ";ConnCatalog=%s".formatted(database);
    	}
    	return url;
    }
    
    /**
     * Dialect used for type mapping, identifier quoting and sampling, with Databricks type names
     * grouped into integral, fractional and string sets.
     */
    @Override
    public JdbcDialect getJdbcDialect() {
    	return new JdbcDialect() {
			@Override
			public Set<String> getIntegralTypes() {
            	return Set.of("TINYINT", "SMALLINT", "INT", "BIGINT");
			}
			
			@Override
			public Set<String> getFractionalTypes() {
            	return Set.of("DOUBLE", "FLOAT", "DECIMAL");
			}
			
			@Override
			public Set<String> getStringTypes() {
            	return Set.of("STRING", "VARCHAR");
			}
			
			@Override
			public String quoteId(String identifier) {
				// Identifiers are wrapped in backquotes, the identifier quote of Databricks SQL.
				return "`" + identifier + "`";
			}
			
            @Override public String quoteId(String... identifiers) {
                // Null parts are dropped before joining, so ("cat", null, "t") becomes `cat`.`t`;
                // a call whose parts are all null gives an empty string.
                return Stream.of(identifiers)
                			.filter(Objects::nonNull)
                			.map(this::quoteId)
                			.collect(Collectors.joining("."));
            }
            
			@Override
			public String generateSamplingString(int targetSampleSize, int samplePercent) {
				// Only the percentage is used and the target size is ignored, so 10 percent yields
				// TABLESAMPLE (10 PERCENT ).
				return "TABLESAMPLE (" + samplePercent + " PERCENT )";
			}    		
    	};
    }

    @Override
    public String generateJdbcUrl(DatabricksConfiguration config, String databaseName) {
        // Delegates to makeJdbcUrl with the configured host, port and HTTP path.
        return makeJdbcUrl(config.getHost(), config.getPort(), config.getHttpPath(), databaseName);
    }

    @Override
    public Resource getDatabaseType() {
        return KosTerms.DB_TYPE_DATABRICKS;
    }

    /**
     * Treats every Databricks catalog as a database. It runs SHOW CATALOGS on a connection opened
     * without a database name and collects the first column of each row into a set, so duplicates
     * collapse and order is not kept.
     */
    @Override
    protected Set<String> getAllDatabases(DatabricksConfiguration config) throws SQLException {
        InstrumentationUtil.start("get all databases");
        Set<String> ret = new HashSet<>();
        
        try (ResilientConnection connection = connect(config, null)) {
            try (Statement s = connection.getConnection().createStatement()) {
                try (ResultSet rs = s.executeQuery("show catalogs")) {
                    while (rs.next()) {
                        ret.add(rs.getString(1));
                    }
                }
            }
        }
        InstrumentationUtil.end();
        return ret;
    }
    
    /**
     * Builds a DatabricksApi client and runs its health check. It then asks whether Unity Catalog
     * is enabled for this database and stores the answer under the context key, which the
     * tag-harvesting methods branch on.
     */
    @Override
    protected CollectorEnvironmentContext initContext(DatabricksConfiguration config, String databaseName) {
        DatabricksApi databricksApi = new DatabricksApi(config.getHost(), config.getMaxRetries(), config.getRetryDelay(), logMessageHandler);
        databricksApi.runHealthCheck(databricksApi.getApiHealthCheck(config));
        boolean unityCatalogEnabled = databricksApi.isUnityCatalogEnabled(config, databaseName);
        return CollectorEnvironmentContext.builder()
                .booleanProperties(Map.of(
                        COLLECTOR_ENVIRONMENT_CONTEXT_UNITY_CATALOG_ENABLED, unityCatalogEnabled
                ))
                .build();
    }

    /**
     * Runs once the JDBC conversion is done. It walks the workspace tree from the root path with
     * no parent resource, harvests jobs unless workflows are excluded, and then harvests storage
     * credentials and external locations.
     */
    @Override
    protected void postConvert(DatabricksConfiguration config, JdbcIriMint mint, ResilientConnection connection, DatabaseAsset databaseAsset, Set<String> schemasToProcess) {
        DatabricksIriMint databricksIriMint = new DatabricksIriMintFactory().createMint(getCatalogModel(), config.getIriBase());
        DatabricksApi databricksApi = new DatabricksApi(config.getHost(), config.getMaxRetries(), config.getRetryDelay(), logMessageHandler);
        // The workspace must be cataloged before the jobs, because notebook tasks find their
        // notebook by looking up the title triples written here.
        catalogWorkSpace(config, databricksApi, databricksIriMint, null, "/");
        if (!config.isExcludeWorkflow()) {
            InstrumentationUtil.start("harvest jobs");
            catalogJobs(config, databricksApi);
            InstrumentationUtil.end();
        }
        catalogExternalLocationsAndStorageCredentials(config, databricksApi, databricksIriMint, databaseAsset);
    }
    
    /**
     * Runs after each schema's standard conversion, so lineage is harvested one schema at a time
     * from that schema's table-to-column map, unless lineage is disabled.
     */
    @Override
    protected void postStandardSchemaConvert(DatabricksConfiguration config, JdbcIriMint jdbcMint, ResilientConnection connection, DatabaseAsset databaseAsset, String schemaName, Map<String, List<ColumnMetadata>> tableColumnMap) {
        DatabricksApi databricksApi = new DatabricksApi(config.getHost(), config.getMaxRetries(), config.getRetryDelay(), logMessageHandler);
    	if (!config.isDisableLineage()) {
    	    catalogTableLineageFromSystemTable(config, databricksApi, databaseAsset, schemaName, tableColumnMap);
    	}
    }

    @Override
    protected String[] getTableTypesToSearch() {
        return new String[] { "TABLE", "table" };       	
    }

    @Override
    protected String[] getViewTypesToSearch() {
        return new String[] { "VIEW", "view" };
    }
    
    /**
     * Extends the base table map with DESCRIBE TABLE EXTENDED output for each table. Every result
     * row is stored as label to value in the table's extended metadata. Later steps read labels
     * such as Type, Comment, Owner, Location, Provider, Created Time, Last Modified and Table
     * Properties from it.
     */
    @Override
    protected Map<String, BaseTableMetadata> buildBaseTableMetadataMap(DatabricksConfiguration config, String databaseName, DatabaseMetaData databaseMetaData, String databaseSchema) {	    	
        InstrumentationUtil.start("build base table metadata map");
    	// The base map is built first; the loop below only adds extended metadata and adjusts type
    	// and remarks on its existing entries.
    	Map<String, BaseTableMetadata> ret = super.buildBaseTableMetadataMap(config, databaseName, databaseMetaData, databaseSchema);
    	String exceptionMessage = "An error occurred while harvesting extended table metadata from Databricks for schema " + databaseSchema;
        try {
            // Reuses the metadata's connection. A failure to get it is handled once for the whole
            // schema, while per-table query failures below are only logged so the other tables are
            // still described.
            Connection conn = databaseMetaData.getConnection();
            ret.values().forEach(baseTableMetadata -> {
            	String schemaName = baseTableMetadata.getParentTableSchemaName();
            	String tableName = baseTableMetadata.getTableName();
                log.info(logMessageHandler.handleCollectorStatusMessage("Harvesting Databricks basic table metadata for table " + schemaName + "." + tableName + "."));
                
                // The name is schema.table without the catalog, so it resolves against the
                // connection's current catalog.
                String query = "DESCRIBE TABLE EXTENDED " + schemaName + "." + tableName;
                
                InstrumentationUtil.start("harvest basic table metadata for table " + schemaName + "." + tableName + ".");
                try (Statement s = conn.createStatement()) {
                    try (ResultSet rs = s.executeQuery(query)) {
                        // Rows are copied in order, so a label that appears more than once keeps
                        // its last value; the per-column rows land here too, keyed by column name.
                        while (rs.next()) {
                            String colName = rs.getString(EXTENDED_METADATA_KEY_COLUMN_NAME);
                            String dataType = rs.getString(EXTENDED_METADATA_VALUE_COLUMN_NAME);
                            baseTableMetadata.getExtendedMetaData().put(colName, dataType);
                        }
                    }
                    String tableType = (String) baseTableMetadata.getExtendedMetaData().get(EXTENDED_METADATA_KEY_TYPE);
                    String comment = (String) baseTableMetadata.getExtendedMetaData().get("Comment");
                    // Only a VIEW type overrides the table type from the base map. In both
                    // branches the Comment row becomes the remarks, which is null when no Comment
                    // row was stored.
                    if ("VIEW".equalsIgnoreCase(tableType)) {
                        baseTableMetadata.setTableType(tableType);
                        baseTableMetadata.setRemarks(comment);
                    } else {
                        baseTableMetadata.setRemarks(comment);
                    }
                } catch (SQLException e) {
                    log.warn(logMessageHandler.handleWarningMessage(
                            KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Other,
                            exceptionMessage + " and table " + tableName,
                            "Ensure the credentials used have permissions for \"DESCRIBE TABLE EXTENDED\" for this table.",
                            e));
                }
                InstrumentationUtil.end();
            });
        } catch (SQLException e) {
            handleConnectionError(exceptionMessage, e);
        }
        InstrumentationUtil.end();
        return ret;
    }
    
    /**
     * Adds catalog-level tags, each as a key/value tag node on the database resource, when Unity
     * Catalog is enabled; otherwise it reports an informational message and adds nothing.
     */
    @Override
    protected void collectExtendedDatabaseMetadata(
            Resource databaseResource,
            DatabaseAsset databaseAsset, 
            CollectorEnvironmentContext context,
            ResilientConnection connection) {
        String exceptionMessage = "Database exception encountered harvesting extended catalog metadata from Databricks";
        final String databaseName = databaseAsset.getName();
        if (isUnityCatalogEnabled(context)) {
			InstrumentationUtil.start("extended catalog metadata for " + databaseName);
			try {
                Connection conn = connection.getConnection();

                log.info(logMessageHandler.handleCollectorStatusMessage("Harvesting Databricks extended catalog metadata for " + databaseName));
                // Reads the catalog_tags view of the catalog being harvested, addressed as the
                // catalog name followed by information_schema.catalog_tags.
                String query = "SELECT tag_name, tag_value FROM " + databaseName  + ".information_schema.catalog_tags";
                try (Statement s = conn.createStatement()) {

                    try (ResultSet rs = s.executeQuery(query)) {
                        while (rs.next()) {
                            String tagName = rs.getString("tag_name");
                            String tagValue = rs.getString("tag_value");
                            createDatabricksTag(databaseResource, tagName, tagValue);
                        }
                    } catch (SQLException e) {
                        // Query failures are reported as warnings with a permission hint and the
                        // harvest goes on; the outer catches cover statement creation and getting
                        // the connection.
                        String message = "Error occurred while executing 'SELECT tag_name, tag_value FROM information_schema.catalog_tags' query for harvesting catalog tags for " + databaseName + ". Check " +
                                "the appropriate " +
                                "privileges to view the schema information.";
                        reportWarning(logMessageHandler.handleErrorMessage(message, e));
                    }
                } catch (SQLException e) {
                    reportWarning(logMessageHandler.handleErrorMessage(exceptionMessage + " for " + databaseName, e));
                }
            } catch (SQLException e) {
                handleConnectionError(exceptionMessage, e);
            }
            InstrumentationUtil.end();
		} else {
		    reportInfo(logMessageHandler.handleInfoMessage(
                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration,
                    "Unity Catalog is not enabled for database " + databaseName + ", extended metadata (tags) cannot be cataloged for this database."
            ));
		}
    }

    /**
     * Follows the catalog-level pattern for one schema: schema_tags rows are filtered by a bound
     * schema_name parameter and each tag is attached to the schema resource.
     */
    @Override
    protected void collectExtendedSchemaMetadata(
            Resource schemaResource,
            DatabaseAsset databaseAsset, 
            String schemaName,
            CollectorEnvironmentContext context,
            ResilientConnection connection) {
        String exceptionMessage = "Database exception encountered harvesting extended schema metadata from Databricks";
        final String databaseName = databaseAsset.getName();
        if (isUnityCatalogEnabled(context)) {
			InstrumentationUtil.start("extended schema metadata for " + schemaName);
			try {
                Connection conn = connection.getConnection();

                log.info(logMessageHandler.handleCollectorStatusMessage("Harvesting Databricks extended schema metadata for " + schemaName));

                String query = "SELECT tag_name, tag_value FROM " + databaseName  + ".information_schema.schema_tags  " +
                        "where schema_name = ?";
                // The schema name is bound as a parameter while the catalog name is concatenated,
                // because JDBC placeholders can stand only for values, not for identifiers.
                try (PreparedStatement s = conn.prepareStatement(query)) {
                    s.setString(1, schemaName);
                    try (ResultSet rs = s.executeQuery()) {
                        while (rs.next()) {
                            String tagName = rs.getString("tag_name");
                            String tagValue = rs.getString("tag_value");
                            createDatabricksTag(schemaResource, tagName, tagValue);
                        }
                    } catch (SQLException e) {
                        String message = "Error occurred while executing 'SELECT tag_name, tag_value FROM information_schema.schema_tags' query for harvesting schema tags for " + schemaName + "." +
                                " Check the appropriate privileges to view the schema information.";
                        reportWarning(logMessageHandler.handleErrorMessage(message, e));
                    }
                } catch (SQLException e) {
                    // A failure to create the statement is only logged here, not passed to
                    // reportWarning.
                    log.warn(logMessageHandler.handleErrorMessage(exceptionMessage + " for " + schemaName, e), e);
                }
            } catch (SQLException e) {
                handleConnectionError(exceptionMessage, e);
            }
            InstrumentationUtil.end();
		} else {
            // Without Unity Catalog, the notice for schemas goes through reportWarning, while the
            // catalog and column levels use reportInfo.
            reportWarning(logMessageHandler.handleInfoMessage(
                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration,
                    "Unity Catalog is not enabled for database " + databaseName + ", extended metadata (tags) cannot be cataloged for schema " + schemaName + " in this database."
            ));
		}
    }
    
    /**
     * For each table in the schema, combines the DESCRIBE TABLE EXTENDED values already stored
     * with DESCRIBE DETAIL and DESCRIBE HISTORY results and writes them to the table resource.
     * With Unity Catalog it then attaches table tags for the whole schema in one query.
     */
    @Override
    protected void collectExtendedTableMetadata(
            DatabricksConfiguration config,
            CollectorEnvironmentContext environmentContext,
            ResilientConnection connection,
            String databaseName, 
            String databaseSchema,
            Map<String, BaseTableMetadata> tableMap) {
        String exceptionMessage = "Database exception encountered harvesting extended table metadata from Databricks";
        try {
        	// The instrumentation span opened here is closed after the outer catch, so it covers
        	// the whole schema.
        	InstrumentationUtil.start("extended table metadata for " + databaseName + "." + databaseSchema);
            Connection conn = connection.getConnection();
            
            tableMap.values().forEach(baseTableMetadata -> {
            	Resource tableResource = baseTableMetadata.getTableResource();
            	String schemaName = baseTableMetadata.getParentTableSchemaName();
            	String tableName = baseTableMetadata.getTableName();
                log.info(logMessageHandler.handleCollectorStatusMessage("Harvesting Databricks extended table metadata for " + schemaName + "." + tableName));
                
                // The Type label comes from buildBaseTableMetadataMap and is null when that step
                // stored no Type row for the table, for instance because its query failed.
                String tableType = (String) baseTableMetadata.getExtendedMetaData().get(EXTENDED_METADATA_KEY_TYPE);

                String owner = (String) baseTableMetadata.getExtendedMetaData().get("Owner");
                String createdTime = (String) baseTableMetadata.getExtendedMetaData().get("Created Time");
                String modifiedTime = (String) baseTableMetadata.getExtendedMetaData().get("Last Modified");
                // These stay null for views and when the detail or history queries fail;
                // getNumberFromString then turns them into null numbers.
                String version = null;
                String sizeInBytes = null;
                String partitionColumns = null;
                String numFiles = null;

                // Returning from the lambda skips only this table: no owner, type, location or
                // detail triples are written for it, and the loop moves on to the next table.
                if (tableType == null) {
                        log.warn(logMessageHandler.handleWarningMessage("Unable to determine table type for " + schemaName + "." + tableName + ". Skipping extended metadata collection."));
                    return;
                }

                // Both statements address the table as schema.table; LIMIT 1 keeps only the first
                // history row, which is read below as the version.
                String describeDetailQuery = "DESCRIBE DETAIL " + schemaName + "." + tableName;
                String describeHistoryQuery = "DESCRIBE HISTORY " + schemaName + "." + tableName + " limit 1";
                        
                // One statement serves both queries, and each result set is closed by its own try
                // before the next query runs.
                try (Statement s = conn.createStatement()) {

                    // Views skip both DESCRIBE DETAIL and DESCRIBE HISTORY, so they get only the
                    // values already in the extended metadata.
                    if (!"VIEW".equalsIgnoreCase(tableType)) {
                        InstrumentationUtil.start("describe detail for " + schemaName + "." + tableName);
                        try (ResultSet rs = s.executeQuery(describeDetailQuery)) {

                            // There are some additional details if the table is a Delta table
                            while (rs.next()) {                                       
                                // Values from DESCRIBE DETAIL replace the created and
                                // last-modified strings taken from DESCRIBE TABLE EXTENDED; if
                                // there are several rows, the last row wins.
                                createdTime = rs.getString("createdAt");
                                modifiedTime = rs.getString("lastModified");
                                sizeInBytes = rs.getString("sizeInBytes");
                                partitionColumns = rs.getString("partitionColumns");
                                numFiles = rs.getString("numFiles");
                            }
                        }
                        InstrumentationUtil.end();
                        
                        InstrumentationUtil.start("describe history for " + schemaName + "." + tableName);
                        try (ResultSet rs = s.executeQuery(describeHistoryQuery)) {
                            if (rs.next()) {
                                version = rs.getString("version");
                            }
                        } catch (SQLException e) {
                            // A history failure is caught here, so the detail values already read
                            // are still written. A detail failure instead jumps to the outer catch
                            // and skips the history query, yet the triples below are still written
                            // with the values gathered so far.
                            String message = "Error occurred while executing 'DESCRIBE HISTORY' query for harvesting version information for " + schemaName + "." + tableName;
                            reportWarning(logMessageHandler.handleErrorMessage(message, e));
                        }
                        InstrumentationUtil.end();
                    }
                } catch (SQLException e) {
                    log.warn(logMessageHandler.handleErrorMessage(exceptionMessage + " for " + schemaName + "." + tableName, e), e);
                }
                
                // Runs for views and tables alike; numeric strings that are missing or fail to
                // parse are passed on as null.
                catalogResourceOwner(tableResource, owner);
                
                addNullableStringLiteralToModel(tableResource, DatabricksKosTerms.databricksTableType, tableType);
                // Location and Provider come straight from the DESCRIBE TABLE EXTENDED rows stored
                // earlier.
                addNullableStringLiteralToModel(tableResource, DatabricksKosTerms.databricksTableLocation, (String) baseTableMetadata.getExtendedMetaData().get(EXTENDED_METADATA_KEY_LOCATION));
                addNullableStringLiteralToModel(tableResource, DatabricksKosTerms.databricksTableProvider, (String) baseTableMetadata.getExtendedMetaData().get(EXTENDED_METADATA_KEY_PROVIDER));
                addNullableStringLiteralToModel(tableResource, KosTerms.created, createdTime);
                addNullableStringLiteralToModel(tableResource, KosTerms.lastModified, modifiedTime);
                addNullableLongLiteralToModel(tableResource, DatabricksKosTerms.databricksTableSize, getNumberFromString(sizeInBytes, tableName, "table size in bytes"));
                // Table Properties is a text row parsed by extractKeyValuePairs, while partition
                // columns come from the DESCRIBE DETAIL JSON array.
                addDatabricksTableProperties(tableResource, (String) baseTableMetadata.getExtendedMetaData().get("Table Properties"));
                addDatabricksTablePartitionColumns(tableResource, partitionColumns);
                addNullableLongLiteralToModel(tableResource, DatabricksKosTerms.databricksTableFileCount, getNumberFromString(numFiles, tableName, "number of files"));
                addNullableLongLiteralToModel(tableResource, DatabricksKosTerms.databricksTableVersion, getNumberFromString(version, tableName, "version"));
            });
            
            reportInfo("Harvesting table tags for schema " + databaseSchema);
            // Table tags are fetched with one query for the whole schema rather than one query per
            // table.
            if (isUnityCatalogEnabled(environmentContext)) {
                	InstrumentationUtil.start("table tags for schema " + databaseName + "." + databaseSchema);
                String query = "SELECT table_name, tag_name, tag_value FROM " + databaseName  + ".information_schema.table_tags " +
                                " where schema_name = ?";
                try (PreparedStatement s = conn.prepareStatement(query)) {
                    s.setString(1, databaseSchema);
                    try (ResultSet rs = s.executeQuery()) {
                        while (rs.next()) {
                            String tableName = rs.getString("table_name");
                            String tagName = rs.getString("tag_name");
                            String tagValue = rs.getString("tag_value");
                            // Each tag row is matched to the tableMap entry whose key equals
                            // table_name exactly; rows for tables not in the map are ignored.
                            tableMap.entrySet().stream()
                                    .filter(tableEntry -> tableEntry.getKey().equals(tableName))
                                    .findFirst()
                                    .ifPresent(tableEntry ->createDatabricksTag(tableEntry.getValue().getTableResource(), tagName, tagValue));
                        }
                    }
                } catch (SQLException e) {
                    String message = "Error occurred while executing 'SELECT tag_name, tag_value FROM information_schema.table_tags' query for harvesting table tags for schema " + databaseSchema + "."
                            + " Check the appropriate privileges to view the schema information.";
                    reportWarning(logMessageHandler.handleErrorMessage(message, e));
                }
                    InstrumentationUtil.end();
                } else {
                    reportInfo(logMessageHandler.handleInfoMessage(
                        KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration,
                        "Unity Catalog is not enabled for database " + databaseName + ", extended metadata (tags) cannot be cataloged for schema " + databaseSchema
                    ));
                }
            } catch (SQLException e) {
                // Reached only when getting the connection fails, since the per-table queries and
                // the tag query catch their own SQL errors.
                handleConnectionError(exceptionMessage, e);
            }
        InstrumentationUtil.end();
    }

    /**
     * Links the resource to a fresh blank Agent node for the owner name; a null owner adds
     * nothing. Each call makes a new node, so two tables with the same owner point to two separate
     * agent nodes that carry the same localId.
     */
    private void catalogResourceOwner(Resource tableResource, String owner) {
        Resource agentResource = getDatabricksAgentResource(owner);
        if (agentResource != null) {
            catalogModel.add(tableResource, KosTerms.hasOwner, agentResource);
        }
    }

    /**
     * Creates a blank Agent node with the name as localId, or returns null for a null name so
     * callers can skip the link.
     */
    private Resource getDatabricksAgentResource(String agent) {
        if (agent != null) {
            Resource agentResource = catalogModel.createResource();
            catalogModel.add(agentResource, RDF.type, KosTerms.Agent);
            catalogModel.add(agentResource, KosTerms.localId, agent);
            return agentResource;
        }
        return null;
    }

    /**
     * With Unity Catalog, attaches column tags for the whole schema through harvestColumnTags;
     * otherwise it reports an informational message.
     */
    @Override
    protected void collectExtendedColumnMetadata(
            DatabricksConfiguration config,
            CollectorEnvironmentContext environmentContext,
            ResilientConnection connection,
            String databaseName,
            String databaseSchema,
            Map<String, BaseTableMetadata> tableMap,
            Map<String, List<ColumnMetadata>> columnMap) {
        if (isUnityCatalogEnabled(environmentContext)) {
            log.info(logMessageHandler.handleCollectorStatusMessage("Harvesting Databricks extended metadata for the tables columns in schema: " + databaseSchema));
            InstrumentationUtil.start("column tags in schema " + databaseSchema);
            harvestColumnTags(connection, databaseSchema, databaseName, columnMap);
            InstrumentationUtil.end();
        } else {
            reportInfo(logMessageHandler.handleInfoMessage(
                KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration,
                "Unity Catalog is not enabled for database " + databaseName + ", extended metadata (tags) cannot be cataloged for table/view columns."
            ));
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Properties getConnectionProperties(DatabricksConfiguration config) {
    	// Starts from the configured JDBC properties and then sets user and password, so the
    	// credentials below replace any user or password given among those properties.
    	Properties properties = new Properties();
    	properties.putAll(config.getJdbcProperties());
    	
        // Exactly one credential style is accepted: a user with a password, or a token. For
        // example, token t alone passes, and user u with password p passes. User u with no
        // password and no token fails the first check. Token t together with user u fails the
        // second check, even without a password.
        String user = config.getUser();
        String password = config.getPassword();
        String token = config.getToken();

        // Fail-fast if neither credential set is provided
        if (StringUtils.isEmpty(token) && (StringUtils.isEmpty(user) || StringUtils.isEmpty(password))) {
            log.warn(logMessageHandler.handleErrorMessage(
                KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration,
                "No authentication information provided",
                "Either user and password or token must be specified",
                null
            ));
            throw new CollectorException("No authentication information provided, either user and password or token must be specified");
        }

        // Fail-fast if both username/password and token are provided
        if (!StringUtils.isEmpty(token) && (!StringUtils.isEmpty(user) || !StringUtils.isEmpty(password))) {
            log.warn(logMessageHandler.handleErrorMessage(
                KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration,
                "Token and username/password are mutually exclusive options",
                "Specify either username/password or token for authentication",
                null
            ));
            throw new CollectorException("Token and username/password are mutually exclusive options, " +
                    "specify only one of these");
        }

        // Only one valid style can reach this point, since both checks above throw otherwise: user
        // and password take this branch, a token the next.
        if (!StringUtils.isEmpty(user) && !StringUtils.isEmpty(password)) {
        	properties.put("user", user);
        	properties.put("password", password);
        } else if (!StringUtils.isEmpty(token)) {
        	// Token authentication is sent as the literal user name token, with the token itself
        	// as the password.
        	properties.put("user", "token");
        	properties.put("password", config.getToken());
        }
        return properties;
    }

    /**
     * Parses a whole number for a Long triple. "1024" gives 1024, and null gives null without a
     * warning. Text such as "1.5" or "12 KB" logs a warning naming the table and context, and
     * gives null.
     */
    private Long getNumberFromString(String numberString, String tableName, String context) {
        if (numberString != null) {
            try {
                return Long.parseLong(numberString);
            } catch (NumberFormatException e) {
                log.warn(logMessageHandler.handleWarningMessage("Unable to parse numeric value for " + context + ", for table " + tableName + ". Value was " + numberString));
                return null;
            }
        }
        return null;
    }
    
    /**
     * Each extracted key/value pair becomes one key/value node on the table through
     * createKeyValuePair; a null properties string adds nothing.
     */
    private void addDatabricksTableProperties(Resource tableResource, String tableProperties) {
        if (tableProperties != null) {
            Map<String, String> keyValuePairs = extractKeyValuePairs(tableProperties);
            keyValuePairs.forEach((key, value) -> createKeyValuePair(tableResource, key, value));
        }
    }
    
    /**
     * Pulls key=value pairs out of the Table Properties text by regex, skipping brackets, commas
     * and other separators. For [x.y=1,x.z=2] the result maps x.y to 1 and x.z to 2. Keys may
     * contain letters, digits, underscores and dots, but values only letters, digits and
     * underscores, so a=b-c yields a mapped to b. A repeated key keeps its last value, and text
     * with no match gives an empty map.
     */
    @VisibleForTesting
    protected static Map<String, String> extractKeyValuePairs(String propertiesString) {
        Map<String, String> keyValueMap = new HashMap<>();
        // Regex pattern to split key-value pairs, allowing dots in keys
        Pattern pattern = Pattern.compile("([\\w.]+)=([\\w\\d]+)");
        Matcher matcher = pattern.matcher(propertiesString);
        while (matcher.find()) {
            keyValueMap.put(matcher.group(1), matcher.group(2));
        }
        return keyValueMap;
    }

    /**
     * Parses the partitionColumns value from DESCRIBE DETAIL as a JSON array of strings and adds
     * one literal per column, so ["year","month"] gives two triples. Null adds nothing, and
     * invalid JSON is logged as a warning.
     */
    private void addDatabricksTablePartitionColumns(Resource tableResource, String partitionColumnStr) {
        try {
            if (partitionColumnStr != null) {
                String[] partitionColumns = JsonUtil.parseJsonObject(partitionColumnStr, String[].class);
                Arrays.stream(partitionColumns)
                        .forEach(data -> catalogModel.add(tableResource, DatabricksKosTerms.databricksTablePartitionColumns, data));
            }
        } catch (JsonProcessingException e) {
            log.warn(logMessageHandler.handleWarningMessage(
                KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Other,
                "Error encountered while parsing partition columns",
                "See the log for more information.",
                e
            ), e);
        }
    }

    /**
     * Opens a fresh connection bound to the database, runs DESCRIBE TABLE EXTENDED on the view and
     * returns the value of the row labelled View Text, which holds the view's SQL. It returns null
     * when no such row exists or the query fails; in the failure case the warning says lineage
     * cannot be harvested for the view.
     */
    @Override
    protected String getViewSql(DatabricksConfiguration config, String databaseName, BaseTableMetadata baseTableMetadata) {
        String ret = null;
        InstrumentationUtil.start("view sql for " + baseTableMetadata.getTableName());
		try (ResilientConnection resilientConnection = connect(config, databaseName)) {
    		try (Statement s = resilientConnection.getConnection().createStatement()) {
	    		try (ResultSet rs = s.executeQuery("DESCRIBE TABLE EXTENDED " + baseTableMetadata.getParentTableSchemaName() + "." + baseTableMetadata.getTableName())) {
	    			while (rs.next()) {
	    				String colName = rs.getString("col_name");
	    				String dataType = rs.getString("data_type");
	    				// The loop stops at the first View Text row.
	    				if ("View Text".equals(colName)) {
	    					ret = dataType;
	    					break;
	    				}
                    }
                }
            }
        } catch (SQLException e) {
          log.warn(logMessageHandler.handleWarningMessage(
              KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
              "An error was encountered while fetching databricks view definition sql, lineage can not be harvested for view " + baseTableMetadata.getTableName() + " in schema " + baseTableMetadata.getParentTableSchemaName() + "."
              , "Ensure the credentials used have permissions for \"DESCRIBE TABLE EXTENDED\" for this view.",
                            e));
        }
        InstrumentationUtil.end();
		return ret;
    }

    @Override
    protected ParsedSelect parseViewSql(String viewDefinitionSql, SqlParser sqlParser) {
        // The view text is handed to the parser unchanged.
        return sqlParser.parseSelectStatement(viewDefinitionSql);
    }

    /**
     * Checks connectivity and configuration without harvesting; it needs at least one configured
     * database and tests only the first.
     */
    @Override
    protected void dryRun(DatabricksConfiguration config) {
        if ((config.getDatabase() == null) || (config.getDatabase().isEmpty())) {	     
            log.warn(logMessageHandler.handleWarningMessage(
                KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration,
                "dry run is not supported when configuration does not specify a single specific database"
            ));
        } else {
            if (config.getDatabase().size() > 1) {
                log.warn(logMessageHandler.handleWarningMessage(
                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration,
                    "dry run specified with multiple databases; only the first database will be tested"
                ));
            }

            // When several databases are listed, only index 0 is checked, after the warning above.
            String database = config.getDatabase().get(0);

            try (ResilientConnection connection = connect(config, database)) {
                DatabaseMetaData databaseMetaData = connection.getConnection().getMetaData();

                log.info(logMessageHandler.handleCollectorStatusMessage("Connected to database " + databaseMetaData.getDriverName() + ", version " + databaseMetaData.getDriverVersion()));
                // DESCRIBE CATALOG shows that the catalog exists and is readable. Its rows are
                // logged as info_name and info_value pairs, and any failure becomes a not-found
                // error.
                try (PreparedStatement statement = connection.getConnection().prepareStatement("DESCRIBE CATALOG " + database);
                     ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        log.info(logMessageHandler.handleCollectorStatusMessage(rs.getString("info_name") + " :" + rs.getString("info_value")));
                    }
                } catch (Exception e) {
                    throw new CollectorException("Database '" + database + "' not found or you may not have access to it");
                }
                // Each configured schema must appear among the JDBC metadata schemas of that
                // catalog; the first missing one throws.
                List<String> schemaList = getSchemasInCatalog(databaseMetaData, database);
                for (String schemaName : config.getSchema()) {
                    if (!schemaList.contains(schemaName)) {
                        throw new CollectorException("Schema '" + schemaName + "' does not exist in '" + database + "'");
                    }
                }
                log.info(logMessageHandler.handleCollectorStatusMessage("Schemas in this database : " + schemaList));
            } catch (Exception e) {
                // This catch also receives the CollectorExceptions thrown above, so their text
                // gains a prefix, for example Dry Run Failed. Schema 's' does not exist in 'main'.
                log.error(logMessageHandler.handleErrorMessage(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Connection, "Dry Run Failed.", null, e));
                throw new CollectorException("Dry Run Failed. " + e.getMessage());
            }
        }
    }

    /**
     * Lists schema names from DatabaseMetaData.getSchemas, keeping rows whose TABLE_CATALOG equals
     * the catalog name exactly, with case counted.
     */
    private List<String> getSchemasInCatalog(DatabaseMetaData databaseMetaData, String catalogName) throws SQLException {
        List<String> schemas = new ArrayList<>();
        try (ResultSet resultSetSchema = databaseMetaData.getSchemas()) {
            while (resultSetSchema.next()) {
                if (resultSetSchema.getString("TABLE_CATALOG").equals(catalogName)) {
                    schemas.add(resultSetSchema.getString("TABLE_SCHEM"));
                }
            }
        }
        return schemas;
    }
    
    /**
     * Walks the workspace depth first. It lists the objects under the path and catalogs the
     * notebooks under the given parent, then catalogs each folder and recurses into its path with
     * that folder as the new parent. At the root the parent is null, so top-level objects get no
     * containment triple.
     */
    private void catalogWorkSpace(DatabricksConfiguration config, DatabricksApi databricksApi, DatabricksIriMint mint, Resource resource, String path) {
        List<AbstractWorkSpaceObject> workspaceObjectList = databricksApi.getWorkspaceObjectList(config, path);
        addNotebookObjectToGraph(config, mint, resource, workspaceObjectList);
        DatabricksApi.filterWorkspaceObject(workspaceObjectList, Folder.class)
                .forEach(folder -> {
                    Resource databricksResource = catalogFolderObject(config, mint, resource, folder);
                    catalogWorkSpace(config, databricksApi, mint, databricksResource, folder.getPath());
                });
    }

    /**
     * Writes the type, the object id as localId and the full path as title; getNotebookIdByPath
     * later depends on the title holding the exact path.
     */
    private void addDatabricksObjectToGraph(Resource resource, AbstractWorkSpaceObject workSpaceObject, Resource typeResource) {
        getCatalogModel().add(resource, RDF.type, typeResource);
        getCatalogModel().add(resource, KosTerms.localId, workSpaceObject.getObjectId());
        addNullableStringLiteralToModel(resource, KosTerms.title, workSpaceObject.getPath());
    }
    
    private void addNotebookObjectToGraph(DatabricksConfiguration config, DatabricksIriMint mint, Resource parentResource, List<AbstractWorkSpaceObject> workspaceObjectList) {
        DatabricksApi.filterWorkspaceObject(workspaceObjectList, Notebook.class)
                .forEach(notebook -> catalogNotebookObject(config, mint, parentResource, notebook));
    }

    /**
     * Mints the notebook IRI and its catalog record IRI from context, object type and id, then
     * adds the language and parent links only when they are present.
     */
    private void catalogNotebookObject(DatabricksConfiguration config, DatabricksIriMint mint, Resource parentResource, Notebook notebook) {
        Resource databricksResource = mint.coinDatabricksObjectUri(config.getContext(), notebook.getObjectType(), notebook.getObjectId());
        Resource databricksRecordResource = mint.coinDatabricksObjectRecordUri(config.getCatalogName(), config.getContext(), notebook.getObjectType(), notebook.getObjectId());
        createCatalogRecord(databricksRecordResource, databricksResource);
        addDatabricksObjectToGraph(databricksResource, notebook, DatabricksKosTerms.DatabricksNotebook);
        if (notebook.getLanguage() != null && notebook.getLanguage().getResource() != null)
            getCatalogModel().add(databricksResource, DatabricksKosTerms.hasLanguage, notebook.getLanguage().getResource());
        if (parentResource != null)
            getCatalogModel().add(parentResource, DatabricksKosTerms.containsDatabricksResource, databricksResource);
    }

    /**
     * Catalogs a folder the same way as a notebook but with the folder type, and returns the
     * folder resource so catalogWorkSpace can use it as the parent of the folder's contents.
     */
    private Resource catalogFolderObject(DatabricksConfiguration config, DatabricksIriMint mint, Resource resource, Folder folder) {
        Resource databricksResource = mint.coinDatabricksObjectUri(config.getContext(), folder.getObjectType(), folder.getObjectId());
        Resource databricksRecordResource = mint.coinDatabricksObjectRecordUri(config.getCatalogName(), config.getContext(), folder.getObjectType(), folder.getObjectId());
        createCatalogRecord(databricksRecordResource, databricksResource);
        addDatabricksObjectToGraph(databricksResource, folder, DatabricksKosTerms.DatabricksFolder);
        if (resource != null)
            getCatalogModel().add(resource, DatabricksKosTerms.containsDatabricksResource, databricksResource);
        return databricksResource;
    }

    /**
     * Harvests table lineage starting from the schema's tables, follows lineage into other
     * catalogs, and finally harvests column lineage for every table gathered.
     * catalogTableColumnDetails maps catalog name to qualified table name to column names; it
     * starts with this schema's tables and grows as isTableValid resolves tables from elsewhere.
     * jobRunMap and harvestedTables are shared by every pass, so found job runs are reused and
     * harvested tables are not queued again.
     */
    private void catalogTableLineageFromSystemTable(
            DatabricksConfiguration config,
            DatabricksApi databricksApi,
            DatabaseAsset databaseAsset,
            String schemaName,
            Map<String, List<ColumnMetadata>> tableColumnMap) {
        InstrumentationUtil.start("table lineage from system table");
        log.info(logMessageHandler.handleCollectorStatusMessage("Harvesting table lineage from system table."));
        String qualifiedSchema = databaseAsset.getName() + "." + schemaName;
        // Builds the IN list of lower-cased catalog.schema.table literals; database Main, schema
        // sales and table Orders give 'main.sales.orders'.
        String inClause = tableColumnMap.keySet().stream().map(table -> toSqlStringLiteral((qualifiedSchema + "." + table).toLowerCase())).collect(Collectors.joining(","));
        
        Map<String, JobRun> jobRunMap = new HashMap<>();
        Set<LineageTableInfo> harvestedTables = new HashSet<>();
        Map<String, Map<String, Set<String>>> catalogTableColumnDetails = new HashMap<>();
        // Keys here keep their original case, as in Main.sales.Orders, and each column set holds
        // the names from that table's column metadata.
        Map<String, Set<String>> currentTableColumnMap = tableColumnMap.entrySet().stream().collect(Collectors.toMap(
                entry -> databaseAsset.getName() + "." + schemaName + "." + entry.getKey(),
                entry -> entry.getValue().stream().map(ColumnMetadata::getColumnName).collect(Collectors.toSet()))
        );
        catalogTableColumnDetails.put(databaseAsset.getName(), currentTableColumnMap);
        Set<String> invalidTables = new HashSet<>();
        
        // A lineage endpoint is valid when its table is already known for its catalog. Otherwise
        // its table info is fetched through DatabricksApi. If found, the table's columns are
        // recorded and cataloged and the endpoint counts as valid; if not, the name goes into
        // invalidTables.
        Function<LineageTableInfo, Boolean> isTableValid = lineageTableInfo -> {
            boolean isValid = catalogTableColumnDetails.getOrDefault(lineageTableInfo.getCatalogName(), new HashMap<>())
                    .containsKey(lineageTableInfo.getQualifiedTableName());
            if (!isValid) {
                if (invalidTables.contains(lineageTableInfo.getQualifiedTableName()))
                    return false;
                // The API is asked at most once per table that is not found; later rows for that
                // name stop at invalidTables.
                CatalogTableInfo tableInfo = databricksApi.getUnityCatalogTableInfo(config, lineageTableInfo.getQualifiedTableName());
                if (tableInfo != null) {
                    catalogTableColumnDetails.computeIfAbsent(lineageTableInfo.getCatalogName(), k -> new HashMap<>())
                            .computeIfAbsent(lineageTableInfo.getQualifiedTableName(), k -> new HashSet<>())
                            .addAll(tableInfo.getColumns().stream().map(CatalogColumnInfo::getName).collect(Collectors.toSet()));
                    tableInfo.getColumns().forEach(column -> catalogColumn(config, databaseAsset, column));
                    return true;
                } else
                    invalidTables.add(lineageTableInfo.getQualifiedTableName());
            }
            return isValid;
        };
        
        // The first pass covers the current catalog and returns the tables met in lineage that are
        // not harvested yet, grouped by catalog.
        Map<String, Set<LineageTableInfo>> tablesToBeHarvestedInOtherCatalogs = catalogTableLineage(
                config,
                databricksApi,
                databaseAsset,
                databaseAsset.getName(),
                getTableLineageSql(inClause),
                jobRunMap,
                harvestedTables,
                isTableValid);
        
        // Each pass queries every catalog in the pending map with an IN list of its pending tables
        // and collects newly met tables for the next pass; the loop ends once a pass returns
        // nothing. Tables join harvestedTables only when they belong to the catalog being queried,
        // so a table of catalog B found while querying A is queried later under B.
        do {
            Map<String, Set<LineageTableInfo>> tempTablesForHarvesting = new HashMap<>();

            tablesToBeHarvestedInOtherCatalogs.forEach((catalogName, value) -> {
                Set<LineageTableInfo> tableInfos = tablesToBeHarvestedInOtherCatalogs.getOrDefault(catalogName, new HashSet<>());
                if (!tableInfos.isEmpty()) {
                    // Pending tables are turned into lower-cased catalog.schema.table literals for
                    // that catalog's query, as in the first pass.
                    String catalogInClause = tableInfos.stream()
                            .map(table -> toSqlStringLiteral((table.getCatalogName() + "." + table.getSchemaName() + "." + table.getName()).toLowerCase()))
                            .collect(Collectors.joining(","));
                    tempTablesForHarvesting.putAll(catalogTableLineage(
                            config, 
                            databricksApi,
                            databaseAsset,
                            catalogName, 
                            getTableLineageSql(catalogInClause),
                            jobRunMap, 
                            harvestedTables,
                            isTableValid));
                }
            });
            // The pending map is replaced only after the forEach finishes, since a HashMap must
            // not be modified while it is being iterated.
            tablesToBeHarvestedInOtherCatalogs.clear();
            tablesToBeHarvestedInOtherCatalogs.putAll(tempTablesForHarvesting);
        } while (!tablesToBeHarvestedInOtherCatalogs.isEmpty());
        InstrumentationUtil.end();
        InstrumentationUtil.start("column lineage from system table");
        // Column lineage runs after all the table passes, so it covers every catalog and table
        // gathered above.
        catalogColumnLineageFromSystemTable(config, databaseAsset, catalogTableColumnDetails);
        InstrumentationUtil.end();
    }

    /**
     * Runs one table lineage query on its own connection and writes lineage for each row whose
     * source and target are both valid; a side that is a path skips the validity check. It returns
     * the tables seen in valid rows that are not yet in harvestedTables, keyed by catalog. A query
     * failure is logged with a hint to enable the access system schema, and the tables gathered so
     * far are returned.
     */
    private Map<String, Set<LineageTableInfo>> catalogTableLineage(
        DatabricksConfiguration config,
        DatabricksApi databricksApi,
        DatabaseAsset databaseAsset,
        String currentCatalog,
        String tableLineageQuery,
        Map<String, JobRun> jobRunMap,
        Set<LineageTableInfo> harvestedTables,
        Function<LineageTableInfo, Boolean> isTableValid) {
        InstrumentationUtil.start("table lineage for database " + currentCatalog);
        log.info("Harvesting table lineage for database " + currentCatalog);
        Map<String, Set<LineageTableInfo>> tablesToBeHarvestedInCatalogs = new HashMap<>();
        try (ResilientConnection connection = connect(config, null)) {
            try (Statement s = connection.getConnection().createStatement()) {
                s.setFetchSize(LINEAGE_RESULTSET_FETCH_SIZE);
                try (ResultSet rs = s.executeQuery(tableLineageQuery)) {
                    while (rs.next()) {
                        LineageTableInfo sourceDetailsFromResultSet = LineageTableInfo.getSourceDetailsFromResultSet(rs);
                        LineageTableInfo targetDetailsFromResultSet = LineageTableInfo.getTargetDetailsFromResultSet(rs);
                        
                        // The target is checked only after the source passes, so a row with an
                        // invalid source causes no API lookup for its target.
                        if (sourceDetailsFromResultSet.isPath() || isTableValid.apply(sourceDetailsFromResultSet)) {
                            if (targetDetailsFromResultSet.isPath() || isTableValid.apply(targetDetailsFromResultSet)) {
                                
                                // For a path side, the resource is built from source_path or
                                // target_path; a path that is not S3 gives null, and
                                // writeLineageStatements then writes nothing for the row.
                                Resource sourceTableResource = catalogDataResource(config, databaseAsset, sourceDetailsFromResultSet, rs.getString("source_path"));
                                Resource targetTableResource = catalogDataResource(config, databaseAsset, targetDetailsFromResultSet, rs.getString("target_path"));
                                writeLineageStatements(config, databricksApi, jobRunMap, rs.getString("entity_id"), rs.getString("entity_type"), sourceTableResource, targetTableResource);

                                // Only tables of the catalog being queried are marked harvested;
                                // set membership relies on LineageTableInfo equality.
                                if (sourceDetailsFromResultSet.belongsToCatalog(currentCatalog)) {
                                    harvestedTables.add(sourceDetailsFromResultSet);
                                }
                                if (targetDetailsFromResultSet.belongsToCatalog(currentCatalog)) {
                                    harvestedTables.add(targetDetailsFromResultSet);
                                }
                                
                                // Any endpoint still not harvested, whatever its catalog, is
                                // queued under its catalog name for a later pass.
                                if (!harvestedTables.contains(sourceDetailsFromResultSet)) {
                                    tablesToBeHarvestedInCatalogs
                                            .computeIfAbsent(sourceDetailsFromResultSet.getCatalogName(), k -> new HashSet<>()).add(sourceDetailsFromResultSet);
                                }
                                if (!harvestedTables.contains(targetDetailsFromResultSet)) {
                                    tablesToBeHarvestedInCatalogs
                                            .computeIfAbsent(targetDetailsFromResultSet.getCatalogName(), k -> new HashSet<>()).add(targetDetailsFromResultSet);
                                }
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
              log.warn(logMessageHandler.handleErrorMessage(
                  KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                  "Encountered error while fetching table lineage. "
                  , "Enable 'access' schema. "
                                  + "You may use the api documented at https://docs.databricks.com/api/workspace/systemschemas/enable", e));
        }
        InstrumentationUtil.end();
        return tablesToBeHarvestedInCatalogs;
    }
    
    /**
     * Wraps a value as a single-quoted SQL literal, escaping backslashes first and then quotes, so
     * o'b\x becomes 'o\'b\\x'. In the other order, the backslashes just added before quotes would
     * be doubled again.
     */
    private static String toSqlStringLiteral(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * Selects distinct lineage edges from system.access.table_lineage that touch the given tables
     * as source or target, with the same IN list filled into both places. Each side must be either
     * a named table with a type or a PATH with a path. GROUP BY over every other selected field
     * collapses repeated events into one row per entity and edge, with max(event_time) as the only
     * aggregate.
     */
    private String getTableLineageSql(String inClause) {
        return """
        SELECT
            entity_id, max(event_time), entity_type, source_table_catalog, source_table_schema, source_table_name,
            source_type, target_table_catalog, target_table_schema, target_table_name, target_type, source_path, target_path
        FROM
            system.access.table_lineage
        WHERE
            (source_table_full_name in (%s) OR target_table_full_name in (%s))
        AND
            ((target_table_full_name is not null AND target_type is not null) OR
            (target_table_full_name is null AND target_type = 'PATH' AND target_path is not null))
        AND
            ((source_table_full_name is not null AND source_type is not null) OR
            (source_table_full_name is null AND source_type = 'PATH' AND source_path is not null))
        GROUP BY entity_id, entity_type, source_table_catalog, source_table_schema, source_table_name,
            source_type, target_table_catalog, target_table_schema, target_table_name, target_type, source_path, target_path
        """.formatted(inClause, inClause);
    }
    
    /**
     * For each catalog in the map, queries column lineage for that catalog's tables and writes the
     * edges. The whole map is passed on, so the other end of an edge may belong to any gathered
     * catalog; keys are lower-cased only for the IN list.
     */
    public void catalogColumnLineageFromSystemTable(
        DatabricksConfiguration config,
        DatabaseAsset databaseAsset,
        Map<String, Map<String, Set<String>>> catalogTableColumnMap) {
        log.info(logMessageHandler.handleCollectorStatusMessage("Harvesting column lineage from system table."));
        catalogTableColumnMap.forEach((catalogName, tableColumnMap) -> {
            log.info(logMessageHandler.handleCollectorStatusMessage("Harvesting column lineage for database " + catalogName));
            InstrumentationUtil.start("column lineage for database " + catalogName);
            String inClause = tableColumnMap.keySet().stream()
                    .map(qualifiedTableName -> toSqlStringLiteral(qualifiedTableName.toLowerCase()))
                    .collect(Collectors.joining(","));
            catalogColumnLineage(config, databaseAsset, getColumnLineageQuery(inClause), catalogTableColumnMap);
            InstrumentationUtil.end();
        });
    }

    /**
     * Adds a selectsDataFrom edge from the target column to the source column only when both
     * catalogs, both tables and both column names are in the map, so edges to tables that were
     * never validated are dropped. Column names are compared exactly.
     */
    private void catalogColumnLineage(DatabricksConfiguration config, DatabaseAsset databaseAsset, String columnLineageQuery,
                                      Map<String, Map<String, Set<String>>> catalogTableColumnMap) {
        try (ResilientConnection connection = connect(config, null)) {
            try (Statement s = connection.getConnection().createStatement()) {
                s.setFetchSize(LINEAGE_RESULTSET_FETCH_SIZE);
                try (ResultSet rs = s.executeQuery(columnLineageQuery)) {
                    while (rs.next()) {
                        LineageColumnInfo sourceColumn = LineageColumnInfo.getSourceDetailsFromResultSet(rs);
                        LineageColumnInfo targetColumn = LineageColumnInfo.getTargetDetailsFromResultSet(rs);
                        Map<String, Set<String>> sourceTableColumnMap = catalogTableColumnMap.get(sourceColumn.getCatalogName());
                        Map<String, Set<String>> targetTableColumnMap = catalogTableColumnMap.get(targetColumn.getCatalogName());
                        if (sourceTableColumnMap != null && targetTableColumnMap != null) {
                            // The lookup key is the qualified table name from the lineage row,
                            // matched against the keys added from this schema's tables or from API
                            // lookups.
                            Set<String> sourceColumnSet = sourceTableColumnMap.get(sourceColumn.getQualifiedTableName());
                            Set<String> targetColumnSet = targetTableColumnMap.get(targetColumn.getQualifiedTableName());
                            if (sourceColumnSet != null && targetColumnSet != null) {
                                if (sourceColumnSet.contains(sourceColumn.getName()) 
                                        && targetColumnSet.contains(targetColumn.getName())) {
                                    Resource sourceColumnResource = catalogColumnResource(config, databaseAsset, sourceColumn);
                                    Resource targetColumnResource = catalogColumnResource(config, databaseAsset, targetColumn);
                                    catalogModel.add(targetColumnResource, KosTerms.selectsDataFrom, sourceColumnResource);
                                }
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
              // A failure keeps the edges already written and logs a hint about enabling the
              // access system schema.
              log.warn(logMessageHandler.handleErrorMessage(
                  KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                  "Encountered error while fetching column lineage. "
                  , "Enable 'access' schema. "
                                  + "You may use the api documented at https://docs.databricks.com/api/workspace/systemschemas/enable", e));
        }
    }
    
    /**
     * Works like the table query but reads system.access.column_lineage, keeping only rows where
     * both table full names and both column names are set.
     */
    private String getColumnLineageQuery(String inClause) {
        return """
        SELECT
            entity_id, max(event_time), entity_type, source_table_catalog, source_table_schema, source_table_name,
            source_column_name, source_type, target_table_catalog, target_table_schema, target_table_name,
            target_column_name, target_type, target_table_full_name, source_table_full_name
        FROM
            system.access.column_lineage
        WHERE
            (target_table_full_name in (%s) OR source_table_full_name in (%s))
        AND
            target_table_full_name is not null AND source_table_full_name is not null
            AND source_column_name is not null AND target_column_name is not null
        GROUP BY entity_id, entity_type, source_table_catalog, source_table_schema, source_table_name,
            source_column_name, source_type, target_table_catalog, target_table_schema, target_table_name,
            target_column_name, target_type, target_table_full_name, source_table_full_name
        """.formatted(inClause, inClause);
    }
    
    /**
     * Catalogs a column found through the API, adding each property only when the column resource
     * lacks it, so values written earlier are kept. The position is stored plus one, so position 0
     * becomes columnIndex 1.
     */
    private void catalogColumn(DatabricksConfiguration config, DatabaseAsset databaseAsset, CatalogColumnInfo column) {
        Resource columnResource = catalogColumnResource(config, databaseAsset, column);
        if (!catalogModel.contains(columnResource, KosTerms.hasJdbcType)) {
            catalogModel.add(columnResource, KosTerms.hasJdbcType, column.getColumnTypeResource());
        }
        if (!catalogModel.contains(columnResource, KosTerms.columnTypeName)) {
            addNullableStringLiteralToModel(columnResource, KosTerms.columnTypeName, column.getTypeName());
        }
        if (!catalogModel.contains(columnResource, KosTerms.columnIndex)) {
            addNullableIntLiteralToModel(columnResource, KosTerms.columnIndex, column.getPosition() + 1);
        }
        if (!catalogModel.contains(columnResource, KosTerms.columnIsNullable)) {
            addNullableBooleanLiteralToModel(columnResource, KosTerms.columnIsNullable, column.getNullable());
        }
        if (!catalogModel.contains(columnResource, KosTerms.description)) {
            addNullableStringLiteralToModel(columnResource, KosTerms.description, column.getComment());
        }
    }
    
    /**
     * Writes sourcedDataFrom from target to source when both resources exist. For rows produced by
     * a job, with workflows included, it also catalogs the job's latest completed run. If a run
     * exists, it adds a qualified derivation through that run and a wasGeneratedBy link to the
     * job.
     */
    private void writeLineageStatements(DatabricksConfiguration config, DatabricksApi databricksApi, Map<String, JobRun> jobRunMap,
        String entityId, String entityType, Resource sourceTableResource, Resource targetTableResource) {
        DatabricksIriMint databricksIriMint = new DatabricksIriMintFactory().createMint(getCatalogModel(), config.getIriBase());
        // A null resource on either side, such as a path that is not S3 or a table missing its
        // catalog or schema name, means nothing is written for the row.
        if (targetTableResource != null && sourceTableResource != null) {
            catalogModel.add(targetTableResource, KosTerms.sourcedDataFrom, sourceTableResource);
            if (!config.isExcludeWorkflow() && entityId != null && "JOB".equalsIgnoreCase(entityType)) {
                // The job IRI is minted with the same call and arguments as in catalogJobs, so
                // lineage points at the job resource harvested there.
                Resource jobResource = databricksIriMint.coinDatabricksObjectUri(config.getContext(), DatabricksObjectType.JOB, entityId);
                Resource runActivityResource = catalogJobRun(config, databricksApi, entityId, jobResource, jobRunMap);
                if (runActivityResource != null) {
                    writeQualifiedDerivation(targetTableResource, sourceTableResource, runActivityResource);
                    catalogModel.add(targetTableResource, PROV.wasGeneratedBy, jobResource);
                }
            }
        }
    }
    
    /**
     * Looks up the job's latest completed run and caches it in jobRunMap, then writes it as a PROV
     * Activity associated with the job, with start and end times where they are nonzero.
     * computeIfAbsent stores nothing when the lookup returns null, so a job without a completed
     * run is asked for again on each of its lineage rows; each such lookup returns null and logs a
     * permissions info message.
     */
    private Resource catalogJobRun(DatabricksConfiguration config, DatabricksApi databricksApi, String jobId, Resource jobResource, Map<String, JobRun> jobRunMap) {
        Resource runActivityResource = null;
        DatabricksIriMint databricksIriMint = new DatabricksIriMintFactory().createMint(getCatalogModel(), config.getIriBase());
        JobRun jobRun = jobRunMap.computeIfAbsent(jobId, k -> databricksApi.getLatestCompletedJobRun(config, jobId));
        if (jobRun != null) {
            runActivityResource = databricksIriMint.coinDatabricksObjectUri(config.getContext(), DatabricksObjectType.JOB_RUN, jobRun.getRunId());
            catalogModel.add(runActivityResource, PROV.wasAssociatedWith, jobResource);
            catalogModel.add(runActivityResource, KosTerms.localId, jobRun.getRunId());
            catalogModel.add(runActivityResource, RDF.type, PROV.Activity);
            addNullableZonedDateTimeLiteralToModel(runActivityResource, PROV.startedAtTime, getZonedDateTime(jobRun.getStartTime()));
            addNullableZonedDateTimeLiteralToModel(runActivityResource, PROV.endedAtTime, getZonedDateTime(jobRun.getEndTime()));
        }
        else {
            log.info(logMessageHandler.handleInfoMessage(
                KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Permissions,
                "The user may not have sufficient permission to access job details. No completed job run found for job " + jobId
            ));
        }
        return runActivityResource;
    }

    /**
     * Reads column_tags for the schema and attaches each tag to the first column that matches the
     * column name case-insensitively, within the columnMap entry whose key equals table_name.
     * Query errors become warnings, and a connection failure goes to handleConnectionError.
     */
    private void harvestColumnTags(
            ResilientConnection connection,
            String databaseSchema,
            String databaseName,
            Map<String, List<ColumnMetadata>> columnMap) {
        String exceptionMessage = "Database exception encountered harvesting extended columns metadata from Databricks";
        try {
            Connection conn = connection.getConnection();
			
            	log.info(logMessageHandler.handleCollectorStatusMessage("Harvesting Databricks extended columns metadata in schema " + databaseSchema));
			String query = "SELECT table_name, column_name, tag_name, tag_value FROM " + databaseName  + ".information_schema.column_tags " +
			" where schema_name = ?";
            try (PreparedStatement statement = conn.prepareStatement(query)) {
                statement.setString(1, databaseSchema);
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next() ) {
                        String columnName = rs.getString("column_name");
                        String tagName = rs.getString("tag_name");
                        String tagValue = rs.getString("tag_value");
                        String tableName = rs.getString("table_name");
                        // An unknown table gives an empty list, so its tags are dropped.
                        List<ColumnMetadata> columnMetadataList = columnMap.getOrDefault(tableName, new ArrayList<>());
                        columnMetadataList.stream()
                                .filter(columnMetadata -> columnMetadata.getColumnName().equalsIgnoreCase(columnName))
                                .findFirst()
                                .ifPresent(columnMetadata ->createDatabricksTag(columnMetadata.getColumnResource(), tagName, tagValue));
                    }
                }
            } catch(SQLException e) {
                reportWarning(logMessageHandler.handleErrorMessage(exceptionMessage + " for " + databaseSchema, e));
            }
        } catch (SQLException e) {
            handleConnectionError(exceptionMessage, e);
        }                        
    }

    
    /**
     * Reads the flag that initContext stored under the shared key.
     */
    private Boolean isUnityCatalogEnabled(CollectorEnvironmentContext context) {
        return context.getBooleanProperties().get(COLLECTOR_ENVIRONMENT_CONTEXT_UNITY_CATALOG_ENABLED);
    }
        
    /**
     * Adds a qualified derivation node linking target to source through the activity, unless the
     * target already has one whose entity is this source and whose activity is this activity, so a
     * repeated edge adds a single node.
     */
    private void writeQualifiedDerivation(Resource targetResource, Resource sourceResource, Resource activityResource) {
    	
        // FIXME: very crude de-dupe, can and should be improved      
        boolean dup = catalogModel.getGraph().find(targetResource.asNode(), PROV.qualifiedDerivation.asNode(), Node.ANY)
                      .toList().stream()
        		          .filter((t) -> catalogModel.getGraph().contains(t.getObject(), PROV.entity.asNode(), sourceResource.asNode()))
        		          .anyMatch((t) -> catalogModel.getGraph().contains(t.getObject(), PROV.hadActivity.asNode(), activityResource.asNode()));
        		
        if (!dup) {
	        Resource qdResource = catalogModel.createResource();
	        catalogModel.add(qdResource, PROV.entity, sourceResource);
	        catalogModel.add(qdResource, PROV.hadActivity, activityResource);
	        catalogModel.add(targetResource, PROV.qualifiedDerivation, qdResource);
        }
    }
    
    /**
     * Picks the resource for one lineage endpoint: S3 paths go to catalogS3Resource, named tables
     * to catalogTableResource, and any other path gives null.
     */
    private Resource catalogDataResource(DatabricksConfiguration config, DatabaseAsset databaseAsset, AbstractTableInfo tableInfo, String path) {
        if (tableInfo.isPath()) {
            if (path != null && path.startsWith(S3_PREFIX)) {
                return catalogS3Resource(config, path);
            }
        }
        else {
            return catalogTableResource(config, databaseAsset, tableInfo);
        }
        return null;
    }
    
    /**
     * Catalogs a lineage table under its own catalog, returning null with a warning when the
     * catalog or schema name is missing. For a catalog other than the one being harvested, it also
     * writes a database resource with its record, type and localId; for the current catalog only
     * the schema and table triples are added. The table is typed as a view or a table according to
     * the lineage info.
     */
    private Resource catalogTableResource(DatabricksConfiguration config, DatabaseAsset databaseAsset, AbstractTableInfo tableInfo) {
        Resource tableResource = null;
        if (tableInfo.getCatalogName() != null && tableInfo.getSchemaName() != null) {
            JdbcIriMint jdbcIriMint = new DefaultJdbcIriMintFactory().createMint(catalogModel,config.getIriBase());
            DatabaseAsset tableDatabaseAsset = getDatabaseAssetForExternalDatabase(databaseAsset, tableInfo.getCatalogName());
            Resource crossDb = jdbcIriMint.coinDatabaseIri(tableDatabaseAsset);
            // The comparison ignores case, so Main and main count as the same catalog here.
            if (!tableInfo.getCatalogName().equalsIgnoreCase(databaseAsset.getName())) {
                // recordResource has to be created only when catalogname is different from default database/catalog name
                Resource crossDbRec = jdbcIriMint.coinDatabaseRecordIri(config.getCatalogName(), tableDatabaseAsset);
                createCatalogRecord(crossDbRec, crossDb);
                catalogModel.add(crossDb, RDF.type, KosTerms.Database);
                catalogModel.add(crossDb, KosTerms.hasDatabaseType, KosTerms.DB_TYPE_DATABRICKS);
                catalogModel.add(crossDb, KosTerms.localId, tableInfo.getCatalogName());
            }

            // Schema and table triples are added even if they already exist; a Jena model holds
            // each triple once, so repeats change nothing.
            Resource databaseSchemaResource = jdbcIriMint.coinDbSchemaUri(tableDatabaseAsset, tableInfo.getSchemaName());
            catalogModel.add(databaseSchemaResource, RDF.type, KosTerms.DatabaseSchema);
            catalogModel.add(databaseSchemaResource, KosTerms.localId, tableInfo.getSchemaName());
            catalogModel.add(crossDb, KosTerms.hasSchema, databaseSchemaResource);

            tableResource = jdbcIriMint.coinTableUri(tableDatabaseAsset, tableInfo.getSchemaName(), tableInfo.getName());
            Resource tableRecordResource = jdbcIriMint.coinTableRecordUri(config.getCatalogName(), tableDatabaseAsset, tableInfo.getSchemaName(), tableInfo.getName());
            createCatalogRecord(tableRecordResource, tableResource);
            catalogModel.add(tableResource, RDF.type, tableInfo.isView() ? KosTerms.DatabaseView : KosTerms.DatabaseTable);
            catalogModel.add(tableResource, KosTerms.localId, tableInfo.getName());
            catalogModel.add(databaseSchemaResource, KosTerms.hasTable, tableResource);
        } else {
            log.warn(logMessageHandler.handleWarningMessage(
                KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                String.format("Catalog/Schema name is null for table %s. Skipping cataloging cross database resource.", tableInfo.getName()),
                null
            ));
        }
        return tableResource;
    }
    
    private Resource catalogColumnResource(DatabricksConfiguration config, DatabaseAsset databaseAsset, AbstractColumnInfo columnInfo) {
        return catalogColumnResource(config, databaseAsset, columnInfo.getCatalogName(), columnInfo.getSchemaName(), columnInfo.getTableName(), columnInfo.getName());
    }
    
    /**
     * Mints table, column and column record IRIs under the catalog's database asset and links the
     * column to its table; a null schema or table name returns null and writes nothing.
     */
    private Resource catalogColumnResource(DatabricksConfiguration config, DatabaseAsset databaseAsset, String catalogName, String schemaName, String tableName, String columnName) {
        Resource columnResource = null;
        JdbcIriMint jdbcIriMint = new DefaultJdbcIriMintFactory().createMint(catalogModel,config.getIriBase());
        databaseAsset = getDatabaseAssetForExternalDatabase(databaseAsset, catalogName);
        if (schemaName != null && tableName != null) {
            Resource tableResource = jdbcIriMint.coinTableUri(databaseAsset, schemaName, tableName);
            columnResource = jdbcIriMint.coinColumnUri(databaseAsset, schemaName, tableName, columnName);
            Resource catalogRecordResource  = jdbcIriMint.coinColumnRecordUri(config.getCatalogName(), databaseAsset, schemaName, tableName, columnName);
            createCatalogRecord(catalogRecordResource, columnResource);
            catalogModel.add(columnResource, RDF.type, KosTerms.DatabaseColumn);
            catalogModel.add(columnResource, KosTerms.localId, columnName);
            catalogModel.add(tableResource, KosTerms.hasColumn, columnResource);
        }
        return columnResource;
    }

    /**
     * Gets a {@link DatabaseAsset} for an external database in the lineage table/column which might be in a different 
     * catalog from the current one.
     * @param databaseAsset Current database asset
     * @param externalDatabaseName Database name, may be same as the current database or a different one for cross catalog relations
     * @return {@link DatabaseAsset} for the other database
     */
    private static DatabaseAsset getDatabaseAssetForExternalDatabase(DatabaseAsset databaseAsset, String externalDatabaseName) {
        DatabaseAsset ret = databaseAsset;
        // A null name, or a name differing only in case, keeps the current asset. A different name
        // gets a new asset that copies context, sub-context and location and uses the name as both
        // name and id.
        if (externalDatabaseName != null && !databaseAsset.getName().equalsIgnoreCase(externalDatabaseName)) {
            ret = DatabaseAsset.builder()
                        .name(externalDatabaseName)
                        .context(databaseAsset.getContext())
                        .subContext(databaseAsset.getSubContext())
                        .location(databaseAsset.getLocation())
                        .id(externalDatabaseName)
                    .build();
        }
        return ret;
    }

    /**
     * Catalogs each job from the jobs list with its resource and record, title, creator, run-as
     * user, creation time, timeout, concurrency, format, schedule, tags, clusters, tasks, git
     * source and notifications. A null or empty list ends with an info message.
     */
    private void catalogJobs(DatabricksConfiguration config, DatabricksApi databricksApi) {
        DatabricksIriMint mint = new DatabricksIriMintFactory().createMint(catalogModel, config.getIriBase());
        log.info(logMessageHandler.handleCollectorStatusMessage("Harvesting jobs"));
        List<Job> jobs = databricksApi.getJobsList(config);
        if(jobs == null || jobs.size() == 0) {
            log.info(logMessageHandler.handleInfoMessage(
                "No jobs found"
            ));
            return;
        }
        jobs.forEach(job -> {
            log.info(logMessageHandler.handleCollectorStatusMessage("Harvesting metadata for job " + job.getSettings().getName()));
            Resource jobResource = mint.coinDatabricksObjectUri(config.getContext(), DatabricksObjectType.JOB, job.getJobId());
            Resource jobRecordResource = mint.coinDatabricksObjectRecordUri(config.getCatalogName(), config.getContext(), DatabricksObjectType.JOB, job.getJobId());
            createCatalogRecord(jobRecordResource, jobResource);
            catalogModel.add(jobResource, RDF.type, DatabricksKosTerms.DatabricksJob);
            catalogModel.add(jobResource, KosTerms.localId, job.getJobId());
            addNullableStringLiteralToModel(jobResource, KosTerms.title, job.getSettings().getName());
            addNullableStringLiteralToModel(jobResource, DatabricksKosTerms.jobCreatedBy, job.getCreatorUserName());
            // Costs one extra API call per job; a null detail only leaves out the run-as value.
            Job jobDetail = databricksApi.getJobById(config, job.getJobId());
            if (jobDetail != null)
                addNullableStringLiteralToModel(jobResource, DatabricksKosTerms.jobRunAs, jobDetail.getRunAsUserName());
            addNullableZonedDateTimeLiteralToModel(jobResource, KosTerms.created, getZonedDateTime(job.getCreatedTime()));
            catalogModel.add(jobResource, DatabricksKosTerms.jobTimeout, ResourceFactory.createTypedLiteral(job.getSettings().getTimeoutSeconds()));
            catalogModel.add(jobResource, DatabricksKosTerms.maxConcurrentRuns, ResourceFactory.createTypedLiteral(job.getSettings().getMaxConcurrentRuns()));
            addNullableStringLiteralToModel(jobResource, DatabricksKosTerms.format, job.getSettings().getFormat());
            catalogJobSchedule(jobResource, job.getSettings().getSchedule());
            catalogJobTag(job.getSettings().getTags(), jobResource);
            // Job clusters are cataloged before tasks, so a task that names a job cluster by key
            // reuses the same IRI and finds the full cluster details already written.
            catalogJobClusters(job.getSettings().getJobClusters(), jobResource, mint, config);
            catalogJobTasks(job, jobResource, mint, config, databricksApi);
            catalogGitSource(job.getSettings().getGitSource(), jobResource);
            catalogEmailNotifications(job.getSettings().getEmailNotifications(), jobResource);
            catalogWebhookNotifications(job.getSettings().getWebhookNotifications(), jobResource);
        });
    }

    /**
     * Adds a blank git source node carrying the git source type, with URL, branch and provider
     * when present.
     */
    private void catalogGitSource(GitSource gitSource, Resource jobResource) {
        if (gitSource != null) {
            Resource gitSrcResource = catalogModel.createResource();
            catalogModel.add(gitSrcResource, RDF.type, DatabricksKosTerms.GitSource);
            catalogModel.add(gitSrcResource, DatabricksKosTerms.hasTaskSourceType, DatabricksKosTerms.DATABRICKS_TASK_SOURCE_GIT);
            addNullableStringLiteralToModel(gitSrcResource, DatabricksKosTerms.gitUrl, gitSource.getGitUrl());
            addNullableStringLiteralToModel(gitSrcResource, DatabricksKosTerms.gitBranch, gitSource.getGitBranch());
            if (gitSource.getGitProvider() != null)
                catalogModel.add(gitSrcResource, DatabricksKosTerms.hasGitProvider, gitSource.getGitProvider().getResource());
            catalogModel.add(jobResource, DatabricksKosTerms.hasGitSource, gitSrcResource);
        }
    }

    /**
     * Adds a blank schedule node holding the cron expression, time zone and pause status.
     */
    private void catalogJobSchedule(Resource jobResource, Schedule schedule) {
        if (schedule != null) {
            Resource jobScheduleResource = catalogModel.createResource();
            catalogModel.add(jobScheduleResource, RDF.type, DatabricksKosTerms.DatabricksJobSchedule);
            addNullableStringLiteralToModel(jobScheduleResource, DatabricksKosTerms.jobScheduleCronExpression, schedule.getQuartzCronExpression());
            addNullableStringLiteralToModel(jobScheduleResource, DatabricksKosTerms.jobScheduleTimeZone, schedule.getTimezoneId());
            addNullableStringLiteralToModel(jobScheduleResource, DatabricksKosTerms.jobSchedulePauseStatus, schedule.getPauseStatus());
            catalogModel.add(jobResource, DatabricksKosTerms.hasJobSchedule, jobScheduleResource);
        }
    }

    /**
     * Shared by jobs and tasks; each address in the start, success and failure lists becomes its
     * own notification node, tagged with the matching property.
     */
    private void catalogEmailNotifications(EmailNotifications notifications, Resource jobOrTaskResource) {
        if (notifications == null) return;
        if (notifications.getOnStart() != null) {
            notifications.getOnStart().forEach(emailId -> catalogEmailNotification(jobOrTaskResource, emailId, DatabricksKosTerms.notificationOnStart));
        }
        if (notifications.getOnSuccess() != null) {
            notifications.getOnSuccess().forEach(emailId -> catalogEmailNotification(jobOrTaskResource, emailId, DatabricksKosTerms.notificationOnSuccess));
        }
        if (notifications.getOnFailure() != null) {
            notifications.getOnFailure().forEach(emailId -> catalogEmailNotification(jobOrTaskResource, emailId, DatabricksKosTerms.notificationOnFailure));
        }
    }

    /**
     * Null or blank addresses are skipped, and the blank node made before the check then carries
     * no statements.
     */
    private void catalogEmailNotification(Resource jobOrTaskResource, String emailId, Property notificationType) {
        Resource notifyResource = catalogModel.createResource();
        if (emailId == null || emailId.trim().isEmpty())
            return;
        catalogModel.add(notifyResource, RDF.type, DatabricksKosTerms.DatabricksNotification);
        catalogModel.add(notifyResource, DatabricksKosTerms.hasNotificationType, DatabricksKosTerms.DATABRICKS_NOTIFICATION_TYPE_EMAIL);
        catalogModel.add(notifyResource, notificationType, emailId);
        catalogModel.add(jobOrTaskResource, DatabricksKosTerms.hasNotification, notifyResource);
    }

    /**
     * Webhook notifications mirror the email ones but record each webhook's id instead of an
     * address.
     */
    private void catalogWebhookNotifications(WebhookNotifications notifications, Resource jobResource) {
        if (notifications == null) return;
        if (notifications.getOnStart() != null) {
            notifications.getOnStart().forEach(webhook -> catalogWebhookNotification(jobResource, webhook.getId(), DatabricksKosTerms.notificationOnStart));
        }
        if (notifications.getOnSuccess() != null) {
            notifications.getOnSuccess().forEach(webhook -> catalogWebhookNotification(jobResource,webhook.getId(), DatabricksKosTerms.notificationOnSuccess));
        }
        if (notifications.getOnFailure() != null) {
            notifications.getOnFailure().forEach(webhook -> catalogWebhookNotification(jobResource, webhook.getId(), DatabricksKosTerms.notificationOnFailure));
        }
    }

    private void catalogWebhookNotification(Resource jobResource, String webhookId, Property notificationType) {
        Resource notifyResource = catalogModel.createResource();
        if (webhookId == null || webhookId.trim().isEmpty())
            return;
        catalogModel.add(notifyResource, RDF.type, DatabricksKosTerms.DatabricksNotification);
        catalogModel.add(notifyResource, DatabricksKosTerms.hasNotificationType, DatabricksKosTerms.DATABRICKS_NOTIFICATION_TYPE_WEBHOOK);
        catalogModel.add(notifyResource, notificationType, webhookId);
        catalogModel.add(jobResource, DatabricksKosTerms.hasNotification, notifyResource);
    }

    private void catalogJobClusters(List<JobCluster> jobClusters, Resource jobResource, DatabricksIriMint mint, DatabricksConfiguration config) {
        if (jobClusters == null) return;
        jobClusters.forEach(jobCluster -> {
            catalogJobCluster(jobResource, mint, config, jobCluster);
        });
    }

    /**
     * Catalogs a cluster under an IRI minted from its key, so repeated calls with the same key add
     * to one resource. Details are written only when a cluster definition is present, and the
     * title falls back to the key when the cluster has no name.
     */
    private Resource catalogJobCluster(Resource jobResource, DatabricksIriMint mint, DatabricksConfiguration config, JobCluster jobCluster) {
        Resource jobClusterResource = mint.coinDatabricksObjectUri(config.getContext(), DatabricksObjectType.CLUSTER, jobCluster.getJobClusterKey());
        Resource jobClusterRecResource = mint.coinDatabricksObjectRecordUri(config.getCatalogName(), config.getContext(), DatabricksObjectType.CLUSTER, jobCluster.getJobClusterKey());
        createCatalogRecord(jobClusterRecResource, jobClusterResource);
        catalogModel.add(jobClusterResource, RDF.type, DatabricksKosTerms.DatabricksComputeCluster);
        catalogModel.add(jobClusterResource, KosTerms.localId, jobCluster.getJobClusterKey());
        Cluster clusterInfo = jobCluster.getNewCluster();
        if(clusterInfo != null) {
            String clusterName = clusterInfo.getClusterName() == null ? jobCluster.getJobClusterKey() : clusterInfo.getClusterName();
            catalogModel.add(jobClusterResource, KosTerms.title, clusterName);
            addNullableStringLiteralToModel(jobClusterResource, DatabricksKosTerms.clusterSparkVersion, clusterInfo.getSparkVersion());
            addNullableStringLiteralToModel(jobClusterResource, DatabricksKosTerms.clusterNodeTypeId, clusterInfo.getNodeTypeId());
            catalogModel.add(jobClusterResource, DatabricksKosTerms.clusterNumWorkers, ResourceFactory.createTypedLiteral(clusterInfo.getNumWorkers()));
            addNullableStringLiteralToModel(jobClusterResource, DatabricksKosTerms.clusterDriverNodeTypeId, clusterInfo.getDriverNodeTypeId());
            if(clusterInfo.getDockerImage() != null)
                addNullableStringLiteralToModel(jobClusterResource, DatabricksKosTerms.clusterDockerImageUrl, clusterInfo.getDockerImage().getUrl());
            catalogModel.add(jobClusterResource, DatabricksKosTerms.autoscaleMaxWorkers, ResourceFactory.createTypedLiteral(clusterInfo.getAutoscaleMaxWorkers()));
            catalogModel.add(jobClusterResource, DatabricksKosTerms.autoscaleMinWorkers, ResourceFactory.createTypedLiteral(clusterInfo.getAutoscaleMinWorkers()));
            catalogClusterTags(clusterInfo, jobClusterResource);
            catalogClusterSparkConfig(clusterInfo.getSparkConf(), jobClusterResource);
            catalogClusterAwsAttributes(clusterInfo, jobClusterResource);
        }
        catalogModel.add(jobResource, DatabricksKosTerms.containsCluster, jobClusterResource);
        return jobClusterResource;
    }

    /**
     * Adds AWS attributes once per cluster resource. If the resource already has a
     * hasAwsAttributes link, for example from an earlier call with the same key, nothing is added,
     * so no second blank node appears.
     */
    private void catalogClusterAwsAttributes(Cluster newCluster, Resource jobClusterResource) {
        AwsAttributes awsAttr = newCluster.getAwsAttributes();
        List<Triple> awsAttrTriples  = catalogModel.getGraph().find(
                jobClusterResource.asNode(), DatabricksKosTerms.hasAwsAttributes.asNode(), Node.ANY)
                .toList();
        if(awsAttrTriples.size() >= 1) return;
        if(awsAttr != null) {
            Resource awsAttributeResource = catalogModel.createResource();
            catalogModel.add(awsAttributeResource, RDF.type, DatabricksKosTerms.ClusterAwsAttributes);
            addNullableStringLiteralToModel(awsAttributeResource, DatabricksKosTerms.zoneId, awsAttr.getZoneId());
            addNullableStringLiteralToModel(awsAttributeResource, DatabricksKosTerms.availability, awsAttr.getAvailability());
            catalogModel.add(awsAttributeResource, DatabricksKosTerms.firstOnDemand, ResourceFactory.createTypedLiteral(awsAttr.getFirstOnDemand()));
            catalogModel.add(awsAttributeResource, DatabricksKosTerms.spotBidPricePercent, ResourceFactory.createTypedLiteral(awsAttr.getSpotBidPricePercent()));
            addNullableStringLiteralToModel(awsAttributeResource, DatabricksKosTerms.ebsVolumeType, awsAttr.getEbsVolumeType());
            catalogModel.add(awsAttributeResource, DatabricksKosTerms.ebsVolumeCount, ResourceFactory.createTypedLiteral(awsAttr.getEbsVolumeCount()));
            catalogModel.add(awsAttributeResource, DatabricksKosTerms.ebsVolumeIops, ResourceFactory.createTypedLiteral(awsAttr.getEbsVolumeIops()));
            catalogModel.add(awsAttributeResource, DatabricksKosTerms.ebsVolumeSize, ResourceFactory.createTypedLiteral(awsAttr.getEbsVolumeSize()));
            catalogModel.add(awsAttributeResource, DatabricksKosTerms.ebsVolumeThroughput, ResourceFactory.createTypedLiteral(awsAttr.getEbsVolumeThroughput()));
            catalogModel.add(jobClusterResource, DatabricksKosTerms.hasAwsAttributes, awsAttributeResource);
        }
    }

    /**
     * Each Spark setting becomes one literal, so key spark.x with value 1 gives "spark.x = 1".
     */
    private void catalogClusterSparkConfig(Map<String, String> sparkConf, Resource jobClusterResource) {
        if (sparkConf != null) {
            sparkConf.forEach((key, value) -> catalogModel.add(jobClusterResource, DatabricksKosTerms.clusterSparkConfig, key + " = " + value));
        }
    }

    /**
     * Custom tags and default tags are both stored as tags, so a key present in both gives two tag
     * nodes.
     */
    private void catalogClusterTags(Cluster cluster, Resource jobClusterResource) {
        if (cluster.getCustomTags() != null)
            cluster.getCustomTags().forEach((key, value) -> createDatabricksTag(jobClusterResource, key, value));
        if (cluster.getDefaultTags() != null) {
            cluster.getDefaultTags().forEach((key, value) -> createDatabricksTag(jobClusterResource, key, value));
        }
    }

    private void catalogJobTag(Map<String, String> jobTags, Resource jobResource) {
        if (jobTags != null)
            jobTags.forEach((key, value) -> createDatabricksTag(jobResource, key, value));
    }

    /**
     * Catalogs only tasks that have a task type. Each goes under an IRI minted from job id and
     * task key, with its settings, dependencies, type-specific fields, cluster, notifications and
     * libraries, and is linked to the job.
     */
    private void catalogJobTasks(Job job, Resource jobResource, DatabricksIriMint mint, DatabricksConfiguration config, DatabricksApi databricksApi) {
        if(job.getSettings() != null && job.getSettings().getTasks() != null) {
            job.getSettings().getTasks().stream()
                    .filter(task -> task.getTaskType() != null)
                    .forEach(task -> {
                        Resource taskResource = mint.coinDatabricksJobTaskUri(config.getContext(), DatabricksObjectType.JOB_TASK, job.getJobId(), task.getTaskKey());
                        Resource taskRecResource = mint.coinDatabricksJobTaskRecordUri(config.getCatalogName(), config.getContext(), DatabricksObjectType.JOB_TASK, job.getJobId(), task.getTaskKey());
                        createCatalogRecord(taskRecResource, taskResource);
                        catalogModel.add(taskResource, RDF.type, DatabricksKosTerms.DatabricksTask);
                        if(task.getTaskType() != null && task.getTaskType().getTypeResource() != null)
                            catalogModel.add(taskResource, DatabricksKosTerms.hasTaskType, task.getTaskType().getTypeResource());
                        catalogModel.add(taskResource, KosTerms.localId, task.getTaskKey());
                        addNullableStringLiteralToModel(taskResource, KosTerms.description, task.getDescription());
                        catalogModel.add(taskResource, DatabricksKosTerms.taskTimeout, ResourceFactory.createTypedLiteral(task.getTimeoutSeconds()));
                        catalogModel.add(taskResource, DatabricksKosTerms.taskRetryInterval, ResourceFactory.createTypedLiteral(task.getMinRetryIntervalMillis()));
                        catalogModel.add(taskResource, DatabricksKosTerms.taskRetry, ResourceFactory.createTypedLiteral(task.isRetryOnTimeout()));
                        catalogModel.add(taskResource, DatabricksKosTerms.taskMaxRetries, ResourceFactory.createTypedLiteral(task.getMaxRetries()));
                        // Dependency IRIs are minted from the same job id and key scheme, so they
                        // equal the dependency task's own resource whatever order the tasks come
                        // in.
                        if(task.getDependsOn() != null)
                            task.getDependsOn().forEach(depTask -> {
                                Resource depTaskRes = mint.coinDatabricksJobTaskUri(config.getContext(), DatabricksObjectType.JOB_TASK, job.getJobId(), depTask.getTaskKey());
                                catalogModel.add(taskResource, DatabricksKosTerms.dependsOn, depTaskRes);
                            });
                        catalogTaskTypeSpecific(task, taskResource, mint, config);
                        catalogTaskClusters(task, mint, config, databricksApi, taskResource, jobResource);
                        catalogEmailNotifications(task.getEmailNotifications(), taskResource);
                        catalogTaskLibraries(task.getLibraries(), taskResource);
                        catalogModel.add(jobResource, DatabricksKosTerms.containsTask, taskResource);
                    });
        }
    }

    /**
     * A library is recorded only when both its type and its details are present.
     */
    private void catalogTaskLibraries(List<TaskLibrary> libraries, Resource taskResource) {
        if (libraries != null)
            libraries.forEach(library -> {
                if(library.getResourceType() != null && library.getDetails() != null) {
                    Resource libraryRes = catalogModel.createResource();
                    catalogModel.add(libraryRes, RDF.type, DatabricksKosTerms.DatabricksTaskLibrary);
                    catalogModel.add(libraryRes, DatabricksKosTerms.hasLibraryType, library.getResourceType());
                    catalogModel.add(libraryRes, DatabricksKosTerms.taskLibraryUri, library.getDetails());
                    catalogModel.add(taskResource, DatabricksKosTerms.hasLibrary, libraryRes);
                }
            });
    }

    /**
     * Resolves a task's cluster in this order: a job cluster key, then an existing cluster id,
     * then an inline new cluster. A task with none of them gets no cluster link.
     */
    private void catalogTaskClusters(Task task, DatabricksIriMint mint, DatabricksConfiguration config, DatabricksApi databricksApi, Resource taskResource, Resource jobResource) {
        if(task.getJobClusterKey() != null) {
            // Only the key is set, so this adds just the bare cluster and its job link; the
            // details come from the matching job cluster cataloged earlier.
            JobCluster jobCluster = new JobCluster();
            jobCluster.setJobClusterKey(task.getJobClusterKey());
            Resource clusterResource = catalogJobCluster(jobResource, mint, config, jobCluster);
            catalogModel.add(taskResource, DatabricksKosTerms.usesCluster, clusterResource);
        } else if(task.getExistingClusterId() != null) {
            // Existing clusters are fetched through the API and cataloged under their cluster id;
            // a failed lookup is logged and no link is written.
            Cluster existingClusterDetails = databricksApi.getClusterDetailsById(config, task.getExistingClusterId());
            if (existingClusterDetails != null) {
                JobCluster jobCluster = new JobCluster();
                jobCluster.setJobClusterKey(task.getExistingClusterId());
                jobCluster.setNewCluster(existingClusterDetails);
                Resource clusterResource = catalogJobCluster(jobResource, mint, config, jobCluster);
                catalogModel.add(taskResource, DatabricksKosTerms.usesCluster, clusterResource);
            } else {
                log.info(logMessageHandler.handleInfoMessage(
                        String.format("Cluster details for cluster with id %s could not be retrieved.", task.getExistingClusterId())
                ));
            }
        } else if(task.getNewCluster() != null) {
            JobCluster jobCluster = new JobCluster();
            // An inline cluster without an id is keyed from the task key with spaces turned to
            // underscores, so task Load data gives Load_data_cluster.
            String clusterKey = task.getNewCluster().getClusterId() == null ?
                    task.getTaskKey().replace(" ", "_") + "_cluster" : task.getNewCluster().getClusterId();
            jobCluster.setJobClusterKey(clusterKey);
            jobCluster.setNewCluster(task.getNewCluster());
            Resource clusterResource = catalogJobCluster(jobResource, mint, config, jobCluster);
            catalogModel.add(taskResource, DatabricksKosTerms.usesCluster, clusterResource);
        }
    }

    /**
     * Writes the fields specific to each task type. Each branch does nothing when its sub-task
     * object is missing, and types not listed add nothing.
     */
    private void catalogTaskTypeSpecific(Task task, Resource taskResource, DatabricksIriMint mint, DatabricksConfiguration config) {
        switch (task.getTaskType()) {
            case NOTEBOOK:
                if(task.getNotebookTask() != null) {
                    addNullableStringLiteralToModel(taskResource, DatabricksKosTerms.filePath, task.getNotebookTask().getNotebookPath());
                    catalogSource(taskResource, task.getNotebookTask().getSource());
                    catalogNamedParameters(taskResource, task.getNotebookTask().getBaseParameters());
                    // The notebook is linked only if its path matches exactly one harvested
                    // notebook, which is why the workspace is cataloged before jobs.
                    String notebookId = getNotebookIdByPath(task.getNotebookTask().getNotebookPath());
                    if (notebookId != null) {
                        // The IRI is minted from the NOTEBOOK object type and the id found by
                        // path.
                        Resource notebookResource = mint.coinDatabricksObjectUri(config.getContext(), DatabricksObjectType.NOTEBOOK, notebookId);
                        catalogModel.add(taskResource, KosTerms.sourcedDataFrom, notebookResource);
                    }
                }
                break;
            case SPARK_JAR:
                if(task.getSparkJarTask() != null) {
                    addNullableStringLiteralToModel(taskResource, DatabricksKosTerms.mainClassName, task.getSparkJarTask().getMainClassName());
                    catalogArrayParameters(taskResource, task.getSparkJarTask().getParameters());
                }
                break;
            case PYTHON_SCRIPT:
                if(task.getSparkPythonTask() != null) {
                    addNullableStringLiteralToModel(taskResource, DatabricksKosTerms.filePath, task.getSparkPythonTask().getPythonFile());
                    catalogArrayParameters(taskResource, task.getSparkPythonTask().getParameters());
                }
                break;
            case SPARK_SUBMIT:
                if(task.getSparkSubmitTask() != null) {
                    catalogArrayParameters(taskResource, task.getSparkSubmitTask().getParameters());
                }
                break;
            case PIPELINE:
                if(task.getPipelineTask() != null) {
                    addNullableStringLiteralToModel(taskResource, DatabricksKosTerms.pipelineId, task.getPipelineTask().getPipelineId());
                    catalogModel.add(taskResource, DatabricksKosTerms.fullRefresh, ResourceFactory.createTypedLiteral(task.getPipelineTask().isFullRefresh()));
                }
                break;
            case PYTHON_WHEEL:
                if(task.getPythonWheelTask() != null) {
                    addNullableStringLiteralToModel(taskResource, DatabricksKosTerms.packageName, task.getPythonWheelTask().getPackageName());
                    addNullableStringLiteralToModel(taskResource, DatabricksKosTerms.entryPoint, task.getPythonWheelTask().getEntryPoint());
                    catalogArrayParameters(taskResource, task.getPythonWheelTask().getParameters());
                    catalogNamedParameters(taskResource, task.getPythonWheelTask().getNamedParameters());
                }
                break;
            case SQL:
                if(task.getSqlTask() != null) {
                    // The property written depends on the SQL task, which supplies it together
                    // with the id.
                    addNullableStringLiteralToModel(taskResource, task.getSqlTask().getTaskProperty(), task.getSqlTask().getId());
                    addNullableStringLiteralToModel(taskResource, DatabricksKosTerms.warehouse, task.getSqlTask().getWarehouseId());
                    catalogNamedParameters(taskResource, task.getSqlTask().getParameters());
                }
                break;
            case DBT:
                if(task.getDbtTask() != null) {
                    addNullableStringLiteralToModel(taskResource, DatabricksKosTerms.projectDirectory, task.getDbtTask().getProjectDirectory());
                    addNullableStringLiteralToModel(taskResource, DatabricksKosTerms.profilesDirectory, task.getDbtTask().getProfilesDirectory());
                    addNullableStringLiteralToModel(taskResource, DatabricksKosTerms.warehouse, task.getDbtTask().getWarehouseId());
                    addNullableStringLiteralToModel(taskResource, DatabricksKosTerms.catalog, task.getDbtTask().getCatalog());
                    addNullableStringLiteralToModel(taskResource, DatabricksKosTerms.schema, task.getDbtTask().getSchema());
                    if (task.getDbtTask().getCommands() != null)
                        task.getDbtTask().getCommands().forEach(cmd -> {
                            catalogModel.add(taskResource, DatabricksKosTerms.commands, cmd);
                        });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finds a harvested notebook's id from its path by matching the title literal exactly and
     * keeping only subjects typed as notebooks. Exactly one match with exactly one localId yields
     * that id as text; no match, or several, gives null.
     */
    private String getNotebookIdByPath(String notebookPath) {
        if(notebookPath == null) {
            return null;
        }
        List<Triple> notebookPathTriples = catalogModel.getGraph().find(Node.ANY,
                KosTerms.title.asNode(),
                ResourceFactory.createStringLiteral(notebookPath).asNode())
                .toList();
        List<Triple> notebookTriples = notebookPathTriples.stream()
                .filter(triple ->
                        catalogModel.getGraph().contains(triple.getSubject(),
                                RDF.type.asNode(),
                                DatabricksKosTerms.DatabricksNotebook.asNode()))
                .toList();
        if(notebookTriples.size() == 1) {
            List<Triple> notebookIdTriple = catalogModel.getGraph().find(notebookTriples.get(0).getSubject(),
                    KosTerms.localId.asNode(), Node.ANY).toList();
            return notebookIdTriple.size() == 1 ?
                    notebookIdTriple.get(0).getObject().getLiteral().toString() : null;
        }
        return null;
    }

    /**
     * Always adds a source node to the task. Workspace and GIT, in any case, map to their source
     * types, and any other non-null value maps to the DBFS/S3 type. Null leaves the node untyped.
     */
    private void catalogSource(Resource taskResource, String source) {
        Resource taskSource = catalogModel.createResource();
        catalogModel.add(taskSource, RDF.type, DatabricksKosTerms.DatabricksTaskSource);
        catalogModel.add(taskResource, DatabricksKosTerms.hasSource, taskSource);
        if (source != null) {
            if (source.equalsIgnoreCase("Workspace")) {
                catalogModel.add(taskSource, DatabricksKosTerms.hasTaskSourceType, DatabricksKosTerms.DATABRICKS_TASK_SOURCE_WORKSPACE);
            } else if (source.equalsIgnoreCase("GIT")) {
                catalogModel.add(taskSource, DatabricksKosTerms.hasTaskSourceType, DatabricksKosTerms.DATABRICKS_TASK_SOURCE_GIT);
            } else {
                catalogModel.add(taskSource, DatabricksKosTerms.hasTaskSourceType, DatabricksKosTerms.DATABRICKS_TASK_SOURCE_DBFS_S3);
            }
        }
    }

    /**
     * Each named parameter becomes one literal of the form "key = value".
     */
    private void catalogNamedParameters(Resource taskResource, Map<String, String> parameters) {
        if (parameters != null)
            parameters.forEach((k, v) -> catalogModel.add(taskResource, DatabricksKosTerms.parameters, k +" = " + v));
    }

    private void catalogArrayParameters(Resource taskResource, List<String> parameters) {
        if (parameters != null)
            parameters.forEach(parameter ->
                    addNullableStringLiteralToModel(taskResource, DatabricksKosTerms.parameters, parameter));
    }

    /**
     * Storage credentials are harvested first because external locations link to them by name
     * through the map returned here.
     */
    private void catalogExternalLocationsAndStorageCredentials(DatabricksConfiguration config, DatabricksApi databricksApi, DatabricksIriMint databricksIriMint, DatabaseAsset databaseAsset) {
        InstrumentationUtil.start("harvest storage credentials");
        Map<String, Resource> storageCredentials = catalogStorageCredentials(config, databricksIriMint);
        InstrumentationUtil.end();
        InstrumentationUtil.start("harvest external locations");
        catalogExternalLocations(config, databricksIriMint, storageCredentials);
        InstrumentationUtil.end();
    }

    /**
     * Lists storage credentials and catalogs each with its record, type, name and comment. It then
     * runs DESCRIBE STORAGE CREDENTIAL for each name to add creation time, credential text, owner
     * and creator. Every query opens its own connection through executeQuery, and the
     * name-to-resource map is returned for use by external locations.
     */
    private Map<String, Resource> catalogStorageCredentials(DatabricksConfiguration config, DatabricksIriMint databricksIriMint) {
        reportInfo("Harvesting storage credentials");
        Map<String, Resource> storageCredentials = new HashMap<>();
        String message = "Database exception encountered harvesting storage credentials from Databricks";
        String query = "show storage credentials";
        executeQuery(config, null, query, message, resultSet -> {
            try {
                while (resultSet.next()) {
                    String name = resultSet.getString("name");
                    String comment = resultSet.getString("comment");
                    Resource storageCredentialRecordResource = databricksIriMint.coinDatabricksObjectRecordUri(config.getCatalogName(), config.getContext(), DatabricksObjectType.STORAGE_CREDENTIAL, name);
                    Resource storageCredentialResource = databricksIriMint.coinDatabricksObjectUri(config.getContext(), DatabricksObjectType.STORAGE_CREDENTIAL, name);
                    createCatalogRecord(storageCredentialRecordResource, storageCredentialResource);
                    catalogModel.add(storageCredentialResource, RDF.type, DatabricksKosTerms.DatabricksStorageCredential);
                    catalogModel.add(storageCredentialResource, KosTerms.localId, name);
                    addNullableStringLiteralToModel(storageCredentialResource, KosTerms.description, comment);
                    storageCredentials.put(name, storageCredentialResource);
                }
            } catch (SQLException ex) {
                reportWarning(logMessageHandler.handleErrorMessage(message, ex));
            }
        });
        // Each credential is described by a separate query on its own connection, after the
        // listing has finished.
        storageCredentials.entrySet().forEach(storageCredentialEntry -> {
            String warningMessage = "Database exception encountered while harvesting storage credentials details for " + storageCredentialEntry.getKey();
            // The name is wrapped in backquotes so names with spaces or special characters still
            // parse as one identifier.
            String queryDescribeCredential ="describe storage credential `" + storageCredentialEntry.getKey() + "`";
            executeQuery(config, null, queryDescribeCredential , warningMessage, resultSet -> {
                try {
                    while (resultSet.next()) {
                        String owner = resultSet.getString("owner");
                        String createdAt = resultSet.getString("created_at");
                        String createdBy = resultSet.getString("created_by");
                        String credential = resultSet.getString("credential");
                        addNullableZonedDateTimeLiteralToModel(storageCredentialEntry.getValue(), KosTerms.created, getZonedDateTime(createdAt));
                        addNullableStringLiteralToModel(storageCredentialEntry.getValue(), DatabricksKosTerms.credential, credential);
                        catalogResourceOwner(storageCredentialEntry.getValue(), owner);
                        addNullableResourceToModel(storageCredentialEntry.getValue(), KosTerms.createdBy, getDatabricksAgentResource(createdBy));
                    }
                } catch (SQLException ex) {
                    reportWarning(logMessageHandler.handleErrorMessage(message, ex));
                }
            });
        });
        return storageCredentials;
    }

    /**
     * Lists external locations and catalogs each with its record, type, name, URL and comment. It
     * then describes each one to add creation time, owner, creator and its storage credential.
     */
    private void catalogExternalLocations(DatabricksConfiguration config, DatabricksIriMint databricksIriMint, Map<String, Resource> storageCredentials) {
        reportInfo("Harvesting external locations");
        Map<String, Resource> externalLocations = new HashMap<>();
        String message = "Database exception encountered harvesting external locations from Databricks";
        String query = "show external locations";
        executeQuery(config, null, query, message, resultSet -> {
            try {
                while (resultSet.next()) {
                    String name = resultSet.getString("name");
                    String url = resultSet.getString("url");
                    String comment = resultSet.getString("comment");
                    Resource extLocRecordResource = databricksIriMint.coinDatabricksObjectRecordUri(config.getCatalogName(), config.getContext(), DatabricksObjectType.EXTERNAL_LOCATION, name);
                    Resource extLocResource = databricksIriMint.coinDatabricksObjectUri(config.getContext(), DatabricksObjectType.EXTERNAL_LOCATION, name);
                    createCatalogRecord(extLocRecordResource, extLocResource);
                    catalogModel.add(extLocResource, RDF.type, DatabricksKosTerms.DatabricksExternalLocation);
                    catalogModel.add(extLocResource, KosTerms.localId, name);
                    addNullableStringLiteralToModel(extLocResource, DatabricksKosTerms.url, url);
                    addNullableStringLiteralToModel(extLocResource, KosTerms.description, comment);
                    if (url != null && url.startsWith(S3_PREFIX)) {
                        catalogModel.add(extLocResource, DatabricksKosTerms.hasType, DatabricksKosTerms.DATABRICKS_EXTERNAL_LOCATION_TYPE_S3);
                        catalogModel.add(extLocResource, DatabricksKosTerms.connectsToDatasource, catalogS3Resource(config, url));
                    } else if (url != null && url.startsWith("abfss:/")) {
                        catalogModel.add(extLocResource, DatabricksKosTerms.hasType, DatabricksKosTerms.DATABRICKS_EXTERNAL_LOCATION_TYPE_ADLS);
                    }
                    externalLocations.put(name, extLocResource);
                }
            } catch (SQLException ex) {
                reportWarning(logMessageHandler.handleErrorMessage(message, ex));
            }
        });
        externalLocations.entrySet().forEach(externalLocationEntry -> {
            String externalLocationName = externalLocationEntry.getKey();
            String warningMessage = "Database exception encountered while harvesting external location details for " + externalLocationEntry.getKey();
            Resource externalLocationResource = externalLocationEntry.getValue();
            String queryDescribeLocation = "describe external location `" + externalLocationName + "`";
            executeQuery(config, null, queryDescribeLocation, warningMessage, resultSet -> {
                try {
                    while (resultSet.next()) {
                        String owner = resultSet.getString("owner");
                        String createdAt = resultSet.getString("created_at");
                        String createdBy = resultSet.getString("created_by");
                        String storageCredential = resultSet.getString("credential_name");
                        addNullableZonedDateTimeLiteralToModel(externalLocationResource, KosTerms.created, getZonedDateTime(createdAt));
                        catalogResourceOwner(externalLocationResource, owner);
                        addNullableResourceToModel(externalLocationResource, KosTerms.createdBy, getDatabricksAgentResource(createdBy));
                        // The credential is looked up by name in the map from
                        // catalogStorageCredentials; a name not harvested there gives null.
                        if (storageCredential != null)
                            addNullableResourceToModel(externalLocationResource, DatabricksKosTerms.usesStorageCredential, storageCredentials.get(storageCredential));
                    }
                } catch (SQLException ex) {
                    reportWarning(logMessageHandler.handleErrorMessage(message, ex));
                }
            });
        });
    }

    /**
     * Runs one query on a new connection and hands the open result set to the consumer. The
     * consumer must catch its own SQLExceptions, since a Consumer cannot throw checked ones.
     * Failures to connect or to execute are reported as warnings with the given message.
     */
    private void executeQuery(DatabricksConfiguration config, String database, String query, String errorMessage, Consumer<ResultSet> resultSetConsumer) {
        try (ResilientConnection connection = connect(config, database)) {
            try (Statement stmt = connection.getConnection().createStatement()) {
                ResultSet rs = stmt.executeQuery(query);
                resultSetConsumer.accept(rs);
                rs.close();
            }
        } catch (SQLException e) {
            reportWarning(logMessageHandler.handleErrorMessage(errorMessage, e));
        }
    }

    /**
     * Zero epoch milliseconds means no value and gives null; any other value becomes a UTC
     * date-time.
     */
    private ZonedDateTime getZonedDateTime(long timeInMillis) {
        return timeInMillis == 0 ?
                null :
                Instant.ofEpochMilli(timeInMillis).atZone(ZoneId.of(ZoneOffset.UTC.getId()));
    }

    /**
     * Keeps the first 23 characters, exactly the length of the yyyy-MM-dd HH:mm:ss.SSS form, so
     * any trailing zone or extra precision is dropped and the time is read as UTC. A string in
     * another layout logs a warning and gives null.
     */
    private ZonedDateTime getZonedDateTime(String timeString) {
        try {
            String trimmedTimeString = timeString.substring(0, 23);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.of(ZoneOffset.UTC.getId()));
            return ZonedDateTime.parse(trimmedTimeString, formatter);
        } catch (DateTimeParseException e) {
            reportWarning(logMessageHandler.handleErrorMessage("Error parsing date time string: " + timeString, e));
        }
        return null;
    }

    /**
     * Attaches one blank KeyValuePair node to the resource. The key is added with a warning text
     * to use if it is null, and the value only when it is not blank, so an empty tag value leaves
     * a key-only pair.
     */
    private void createDatabricksTag(Resource forResource, String key, String value) {
        Resource keyValuePairResource = catalogModel.createResource();
        catalogModel.add(keyValuePairResource, RDF.type, KosTerms.KeyValuePair);
        addNullableStringLiteralToModel(keyValuePairResource, KosTerms.keyValuePairKey, key, "Encountered databricks tag with null key; this tag will not be added to the catalog graph");
        if (StringUtils.isNotBlank(value))
            addNullableStringLiteralToModel(keyValuePairResource, KosTerms.keyValuePairValue, value);
        catalogModel.add(forResource, DatabricksKosTerms.hasDatabricksTag, keyValuePairResource);
    }

    private Resource catalogS3Resource(DatabricksConfiguration config, String path) {
        AWSS3KosTerms.StatefulGenerator generator = AWSS3KosTerms.statefulGenerator(catalogModel, config.getIriBase());
        final String ARN_PREFIX = "arn:aws:s3:::";
        String bucketName = path.replace(S3_PREFIX, "").split("/")[0];
        String bucketArn = ARN_PREFIX + bucketName;
        
        S3Bucket s3Bucket = generator.generateS3Bucket(config.getContext(), config.getSubContext(), bucketArn);
        s3Bucket.amazonResourceNumber(bucketArn)
                .localId(bucketArn)
                .title(bucketName);
        s3Bucket.addToCatalog(getCatalogResource(), getCollectorResource()).emit();
        
        // Removing the prefix and the bucket leaves /dir/f.csv; the leading slash is stripped
        // before the emptiness test.
        String objectKey = path.replace(S3_PREFIX + bucketName, "");
        if (objectKey.startsWith("/"))
            objectKey = objectKey.substring(1);
        if(objectKey.length() > 0) {
            String objectArn = ARN_PREFIX + bucketName + "/" + objectKey;
            S3Object s3Object = generator.generateS3Object(config.getContext(), config.getSubContext(), objectArn);
            s3Object.amazonResourceNumber(objectArn)
                    .localId(objectArn)
                    .title(objectKey);
            s3Object.addToCatalog(getCatalogResource(), getCollectorResource()).emit();
            s3Bucket.hasObject(s3Object).emit();
            return s3Object.getWrappedResource();
        }
        return s3Bucket.getWrappedResource();
    }
    
    /** {@inheritDoc} */
    @Override
    protected String getCollectorName() {
        return COLLECTOR_NAME;
    }
}
