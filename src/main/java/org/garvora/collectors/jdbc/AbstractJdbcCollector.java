/*
 * Harvests catalog metadata from a relational database over JDBC and writes it as RDF statements
 * into the collector's catalog model. collectDetail settles which databases to harvest and their
 * ids, then calls convert once per database on a fresh connection. convert picks the schemas and
 * hands each one to collectDatabaseSchema, which catalogs tables and views, then columns, optional
 * column statistics, functions, stored procedures, triggers, types and synonyms, in that order.
 * Subclasses supply the dialect, the JDBC URL and the database type, and override protected hooks
 * to change metadata queries or add extended metadata and lineage. A per-database
 * CollectorEnvironmentContext carries key caches from table to table, and metadata queries are
 * timed through the shared metric registry.
 */
package org.garvora.collectors.jdbc;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.NoopMetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;
import org.garvora.AbstractCoreKosCollector;
import org.garvora.CatalogIriMint;
import org.garvora.CollectorException;
import org.garvora.DefaultCatalogIriMintFactory;
import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageTypeEnum;
import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.parsing.AbstractDatabaseRoutineLineageCatalogWriter;
import org.garvora.collectors.jdbc.parsing.ErrorHandler;
import org.garvora.collectors.jdbc.parsing.FunctionLineageCatalogWriter;
import org.garvora.collectors.jdbc.parsing.JSqlParser;
import org.garvora.collectors.jdbc.parsing.ParsedInsertUpdate;
import org.garvora.collectors.jdbc.parsing.ParsedSelect;
import org.garvora.collectors.jdbc.parsing.PreProcessor;
import org.garvora.collectors.jdbc.parsing.SelectResolutionContext;
import org.garvora.collectors.jdbc.parsing.SqlParser;
import org.garvora.collectors.jdbc.parsing.StoredProcedureLineageCatalogWriter;
import org.garvora.collectors.jdbc.parsing.TableLineageCatalogWriter;
import org.garvora.util.InstrumentationUtil;
import org.garvora.util.RdfUtil;
import org.garvora.util.SparqlUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the collector's configuration type; its connection settings, database and schema choices
 * and feature switches (extended metadata, lineage, column statistics, string sampling) are read
 * all through the harvest.
 */
public abstract class AbstractJdbcCollector<T extends JdbcConfig> extends AbstractCoreKosCollector<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractJdbcCollector.class);

    /**
     * TABLE_TYPE strings as reported by DatabaseMetaData.getTables; collectTables sorts entries
     * into tables and views by comparing against these exact strings, and collectBaseTable
     * lowercases them for its log label.
     */
    private static final String TYPE_TABLE = "TABLE";
    private static final String TYPE_VIEW = "VIEW";
    protected static final String TYPE_MATERIALIZED_VIEW = "MATERIALIZED VIEW";

    /**
     * Statement prefixes used twice: to classify the statements of a routine body, and as the
     * three keys of the map that extractDatabaseRoutineStatements returns and the
     * writeLineageDatabaseRoutine methods read.
     */
    private static final String SELECT = "SELECT";
    private static final String INSERT = "INSERT";
    private static final String UPDATE = "UPDATE";

    /**
     * CASE_INSENSITIVE lets a lowercase begin/end match in routine bodies, and DOTALL lets the
     * body pattern run across line breaks.
     */
    private static final int REGEX_FLAGS = Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL;

    /** Category reported by all JDBC collectors */
    protected static final String COLLECTOR_CATEGORY = "Database";

    /** Map to link JDBC constant type codes to their corresponding type resources in the KOS types schema */
    public static final Map<JDBCType, Resource> JDBC_TYPE_MAP = getKosSchemaModel().getGraph().find(
            Node.ANY, KosTerms.jdbcTypeNumber.asNode(), Node.ANY).toList().stream()
            .collect(Collectors.toMap(
                    t -> JDBCType.valueOf((Integer) t.getObject().getLiteralValue()),
                    t -> ResourceFactory.createResource(t.getSubject().getURI())));

    private static final Pattern genericHostPattern = Pattern.compile(".*:\\/\\/(?<host>[^:]*):?(?<port>\\d*)?[\\/|;]?(?<db>[^?\\s]*)?\\??");

    // Connection Factory for getting JDBC connections
    private final ConnectionFactory connectionFactory;
    /**
     * Methods ask this factory for a new JdbcIriMint at each use, always over catalogModel and the
     * configured IRI base, rather than passing one mint along; primary keys, foreign keys and
     * statistics coin column and table IRIs for resources first cataloged elsewhere, so their
     * links only meet if each mint coins the same IRI from the same names.
     */
    private final JdbcIriMint.Factory jdbcMintFactory;
    /**
     * Receives every timer started by timer(); with the no-arg constructor it is a
     * NoopMetricRegistry, so timings are discarded.
     */
    private final MetricRegistry metrics;

    /**
     * No-arg constructor: instantiate with a DefaultConnectionFactory, a DefaultCatalogIriMintFactory, a DefaultJdbcMintFactory, and a NoopMetricRegistry.
     */
    public AbstractJdbcCollector() {
        // Chains to the four-argument constructor with default mint, JDBC mint and connection
        // factories and a registry that records nothing.
        this( new DefaultCatalogIriMintFactory(), new DefaultJdbcIriMintFactory(), new DefaultConnectionFactory(), new NoopMetricRegistry() );
    }

    /**
     * Constructor: instantiate with a DefaultCatalogIriMintFactory, a DefaultJdbcMintFactory, and a provided ConnectionFactory.
     *
     * @param connectionFactory an existing ConnectionFactory object
     */
    public AbstractJdbcCollector(ConnectionFactory connectionFactory, @NonNull MetricRegistry metrics) {
        // A null metrics argument is rejected with NullPointerException by the Lombok null check
        // of the constructor this one delegates to.
        this( new DefaultCatalogIriMintFactory(), new DefaultJdbcIriMintFactory(), connectionFactory, metrics );
    }

    /**
     * Constructor: instantiate with provided CatalogIriMint.Factory and JdbcIriMint.Factory objects, and a DefaultConnectionFactory
     *
     * @param mintFactory an existing CatalogIriMint.Factory object
     * @param jdbcMintFactory an existing JdbcIriMint.Factory object
     */
    public AbstractJdbcCollector(CatalogIriMint.Factory mintFactory, JdbcIriMint.Factory jdbcMintFactory, @NonNull MetricRegistry metrics) {
        // Same delegation as above, but with caller-supplied mint factories and the default
        // connection factory.
        this( mintFactory, jdbcMintFactory, new DefaultConnectionFactory(), metrics );
    }

    /**
     * Constructor; instantiate with all three factories pre-created
     * @param mintFactory an existing CatalogIriMint.Factory object
     * @param jdbcMintFactory an existing JdbcMintFactory object
     * @param connectionFactory an existing ConnectionFactory object
     */
    public AbstractJdbcCollector(CatalogIriMint.Factory mintFactory, JdbcIriMint.Factory jdbcMintFactory, ConnectionFactory connectionFactory, @NonNull MetricRegistry metrics) {
        // The catalog mint factory belongs to the superclass; the other three collaborators are
        // kept here, are final, and are shared by every database harvested by this instance.
        super( mintFactory );
        this.connectionFactory = connectionFactory;
        this.jdbcMintFactory = jdbcMintFactory;
        this.metrics = metrics;
    }

    /**
     * Method to provide the dialect to be used in the collection process
     * @return A JdbcDialect object
     */
    public abstract JdbcDialect getJdbcDialect();

    /**
     * Collect metadata from the instance using the AbstractJdbcCollector class.
     * @param config A configuration object
     */
    @Override
    protected void collectDetail(T config, CatalogIriMint catalogIriMint) {

        // Only warns; the include-information-schema flag is still read in convert, where it has
        // an effect only on the all-schemas path.
        checkInformationSchemaOption( config );

        // this information to be found, used, and stored to control which databases are cataloged
        // or to override information found in the connection
        Map<String, String> databaseToDatabaseIdMap = new HashMap<>();

        // If databases are specified in config, collect metadata for each.
        // This implies the use of name to identify the database since that is the only available attribute.
        if (config.getDatabase() != null && !config.getDatabase().isEmpty() ) {

            // Stays null when several databases are configured together with an id, so
            // extractDatabaseId later falls back to each database's resolved name; with one
            // database, the configured id (possibly null) is used.
            String configDatabaseId = null;
            if (config.getDatabase().size() > 1 && config.getDatabaseId() != null) {
                log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Configuration, "database-id is not supported when multiple databases are harvested. database name will be used as the database id."));
            } else {
                configDatabaseId = config.getDatabaseId();
            }
            // Effectively final copy so the lambda below can read the value chosen in the if/else.
            String finalConfigDatabaseId = configDatabaseId;

            // For each specified database: connect to fetch the correct human readable database name, then harvest metadata for it.
            config.getDatabase().forEach(db -> {
                // This first connection only resolves the name the connection reports for the
                // database; it is closed at the end of the block, and convert later opens its own.
                // Closing the Timer.Context records the elapsed time under "getDatabaseDetail".
                try ( Timer.Context ignored = timer( "getDatabaseDetail" );
                        ResilientConnection resilientConnection = connect( config, db ) ) {

                    // get database name from connection, overriding configured database name if configured
                    String databaseName = extractDatabaseName( resilientConnection, db );

                    // The configured id wins over the name: with one database "crm" and id
                    // "crm-main" the map gets "crm" to "crm-main"; without an id it gets "crm" to
                    // "crm".
                    String databaseId = extractDatabaseId( databaseName, finalConfigDatabaseId );
                    // Keyed by resolved name, so two configured entries that resolve to the same
                    // name collapse into one harvest, and the HashMap gives no fixed harvest
                    // order.
                    databaseToDatabaseIdMap.put( databaseName, databaseId );
                } catch (SQLException sqlException) {
                    // Throws CollectorException, which leaves the forEach, so the first database
                    // that cannot be reached ends the whole run instead of being skipped.
                    handleInitialConnectionException( sqlException );
                }
            });

            // If no databases are specified in config, gather database metadata and collect metadata for databases.
        } else {

            // if there are multiple databases (unknown until connected), don't fail or assign the databaseId unless an ID is not specified and determined from the database name
            if (config.getDatabaseId() != null) {
                // On this path every database's id is its own name, so a configured id is warned
                // about and never used.
                log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Configuration, "database-id is not supported when multiple databases are harvested. database name will be used as the database id."));
            }
            try {
                // Names come from the subclass's getAllDatabases, which is empty by default, and
                // pass through config.shouldHarvestDatabase; each kept name maps to itself. An
                // empty set leaves the map empty and no database is harvested, without an error.
                getAllDatabases( config )
                        .stream()
                        .filter( config::shouldHarvestDatabase )
                        .forEach( db -> databaseToDatabaseIdMap.put(db, db) );
            } catch (SQLException sqlException) {
                handleInitialConnectionException( sqlException );
            }
        }

        // we have zero or more database names, and possibly an override databaseId to use for each; harvest each databaseto be harvested
        databaseToDatabaseIdMap.forEach((databaseName, databaseId) -> {
            // Each database gets a fresh connection and a fresh CollectorEnvironmentContext from
            // initContext, so the key caches held there never carry over from one database to the
            // next.
            try ( Timer.Context ignored = timer( "collectFromDatabase" );
                    ResilientConnection resilientConnection = connect( config, databaseName ) ) {
                // collect metadata from the db
                CollectorEnvironmentContext environmentContext = initContext( config, databaseName );
                // convert handles its own SQL failures by logging, so only a failure to connect
                // here reaches the catch and ends the run.
                convert( resilientConnection, config, environmentContext, databaseName, databaseId );
            } catch (SQLException sqlException) {
                handleInitialConnectionException( sqlException );
            }
        });

    }

    /**
     * Generates a JDBC URL for the specified database using the information collected by the collector and registered in the {@link JdbcConfig}.
     * @param config A configuration object
     * @param databaseName The name of a database
     */
    public abstract String generateJdbcUrl(T config, String databaseName);

    /**
     * Gather a list of databases to be harvested, for cases where no database is explicitly provided.
     * If a collector supports harvesting from multiple databases, it should return a set of names here.
     * If a collector does not support harvesting from multiple databases, it should log a message saying so, and return an empty set.
     * @param config Connection configuration
     * @return the set of database names accessible from this instance and to be harvested (note that this list does not use the correct
     *   names of the databases, as they may vary in case; the list of names is used to instantiate a connection, and then the correct
     *   database name is obtained from the connection)
     */
    protected Set<String> getAllDatabases(T config) throws SQLException {
        // The empty set is not a failure: collectDetail simply ends up with no databases to
        // harvest after this warning.
        log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Configuration, "This collector does not support harvesting from multiple databases", "Please specify an explicit database using --database"));
        return Collections.emptySet();
    }

    /**
     * Warns when include-information-schema is set without all-schemas; convert ignores the flag
     * in that case because only the all-schemas branch reads it.
     */
    private void checkInformationSchemaOption(T config) {
        if (config.isIncludeInformationSchema() && !config.isCatalogAllSchemas() ) {
            log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Configuration, "The --include-information-schema is only applicable when used with the --all-schemas option. The --include-information-schema option will be ignored."));
        }
    }

    /**
     * Unlike handleConnectionError, which only logs and lets harvesting go on, this always throws
     * CollectorException after logging, so callers stop at the first initial connection failure.
     */
    private void handleInitialConnectionException( SQLException sqlException) {
        // report authentication failures separately from other connection failures, then abort cataloging
        if ( isAuthenticationError( sqlException ) ) {
            // Authentication failures get their own message type and advice to check credentials;
            // any other SQLException is reported as a general connection error below.
            log.warn(logMessageHandler.handleErrorMessage(CollectorExecutionMessageTypeEnum.Authentication, "An error occurred connecting to the database, failure to authenticate.", "Check the credentials used and try again.", sqlException), sqlException );
        } else {
            log.warn(logMessageHandler.handleErrorMessage(CollectorExecutionMessageTypeEnum.Connection, "An error occurred connecting to the database", "See the log for more information.", sqlException), sqlException );
        }
        throw new CollectorException("Database error during cataloging", sqlException );
    }

    /**
     * Connect to the database, collect the database metadata, and convert it into KOS records for
     * database, schema, table, and/or view, and column.
     *
     * @param connection The database connection
     * @param config     Connection configuration
     */
    @VisibleForTesting
    protected final void convert( ResilientConnection connection, T config, CollectorEnvironmentContext environmentContext, String databaseName, String databaseId) {

        // generateJdbcUrl is called here only for the log line; catalogDatabase calls it again to
        // record the URL.
        log.info( logMessageHandler.handleCollectorStatusMessage( "Starting metadata collection of database " + databaseName + " at JDBC URL: " + generateJdbcUrl(config, databaseName) ) );

        // Holds the connection's current schema plus any configured schemas; it is the fallback
        // list getMetadataSchemaPatternValue returns when the configuration names no schema.
        List<String> databaseSchema = extractSchemaName( connection, config );

        try {

            // Start with metadata from the connection object.
            final DatabaseMetaData databaseMetaData = connection.getConnection().getMetaData();
            log.info( logMessageHandler.handleCollectorStatusMessage( "Connected to database " + databaseMetaData.getDatabaseProductName() + ", version " + databaseMetaData.getDatabaseProductVersion( ) ));

            // Add the database to the model.
            DatabaseAsset databaseAsset =
                    DatabaseAsset.builder()
                            .context( config.getContext() )
                            .subContext( config.getSubContext() )
                            .location( getDatabaseLocation(config) )
                            .id( databaseId )
                            .name( databaseName )
                            .build();

            // One mint for the database, its schemas and postConvert; several helpers still create
            // their own mints from the same factory.
            JdbcIriMint mint = jdbcMintFactory.createMint( catalogModel, config.getIriBase() );

            // Must run before any schema work, since schemas and tables hang off the returned
            // database resource.
            Resource db = catalogDatabase( config, databaseAsset, mint );
            log.info( logMessageHandler.handleCollectorStatusMessage( "Database resource IRI: " + db.getURI() ) );

            // Collect extended database metadata (optional per-implementation)
            if (!config.isDisableExtendedMetadata()) {
                // Extended metadata is gathered once per database, before schemas; the default
                // hook does nothing.
                collectExtendedDatabaseMetadata( db, databaseAsset, environmentContext, connection );
            }

            // allSchemas holds every schema the driver lists; schemasToProcess holds those to
            // harvest. Both are sets, so duplicates collapse and schemas are processed in no fixed
            // order.
            Set<String> allSchemas = new HashSet<>();
            Set<String> schemasToProcess = new HashSet<>();

            // When schemas are unsupported, the driver's schema list is never read and requested
            // names are used as given, without the identifier conversion or the existence check.
            if ( supportsSchemas() ) {

                // Collect the schemas belonging to the database.
                try ( Timer.Context ignored = timer( "getSchemas" );
                        ResultSet rs = databaseMetaData.getSchemas( getMetadataDatabasePatternValue( databaseName ), null ) ) {
                    while ( rs.next() ) {
                        // If getSchemas fails the error is only logged and allSchemas stays empty,
                        // so the all-schemas path then harvests nothing and every requested schema
                        // is reported as missing.
                        allSchemas.add( getMetadataResultSetString( rs, "TABLE_SCHEM" ) );
                    }
                } catch (SQLException e) {
                    log.warn(logMessageHandler.handleErrorMessage( "Error fetching database schemas.", e));
                }

                // All-schemas mode ignores configured schema names and takes every listed schema,
                // less the information schemas unless they are asked for.
                if ( config.isCatalogAllSchemas() ) {
                    // If allSchemas is specified in the configuration, iterate over all the schemas in the database.

                    Set<String> informationSchemaNames = getInformationSchemaNames();

                    // includeInformationSchema is enabled if catalogAllSchemas and includeInformationSchema have been set in the config.
                    if (informationSchemaNames.isEmpty()) {
                        // An empty set cannot be distinguished from "nothing to exclude", so the
                        // warning is given and every schema passes the filter below.
                        log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Configuration, "This collector does not support excluding the information schema, or does not have a queryable information schema.", null));
                    }

                    // With include-information-schema off, names found in
                    // getInformationSchemaNames are dropped; with it on, or with the default empty
                    // set, every listed schema is kept.
                    allSchemas.stream()
                        .filter( catalogSchema -> config.isIncludeInformationSchema() || !informationSchemaNames.contains(catalogSchema) )
                        .forEach( schemasToProcess::add );

                }  else {
                    // Otherwise, iterate over a filtered set of schemas in the database based on the connection string.
                    getMetadataSchemaPatternValue(config, databaseSchema).stream()
                        .filter(Objects::nonNull)
                        .map(schema -> getCollectorContext().getLiteralIdentifierConverter().convertLiteralIdentifier(schema))
                        .forEach(requestedSchema -> {
                            // Requested names go through the literal identifier converter before
                            // an exact, case-sensitive lookup; for example, if the converter
                            // upper-cases, a requested "sales" is looked up as "SALES". A miss is
                            // only warned about, and the other schemas still proceed.
                            if (allSchemas.contains(requestedSchema)) {
                                schemasToProcess.add(requestedSchema);
                            } else {
                                log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Configuration, "Requested schema %s in database %s does not exist or is not accessible".formatted(requestedSchema, databaseName)));
                            }
                        });
                }

            } else {
                // if a collector does not support schemas, iterate over a filtered set of schemas in the database based on the connection string.
                getMetadataSchemaPatternValue(config, databaseSchema).stream()
                        .filter( Objects::nonNull )
                        .forEach( schemasToProcess::add );
            }

            // Process the assorted schemas that have made it to this point.
            schemasToProcess.forEach(schema -> {

                // Database schema entries and associated objects are attached to the dataabse.
                log.info( logMessageHandler.handleCollectorStatusMessage( "Cataloging database schema: " + schema ) );

                // Collect the schema data.
                InstrumentationUtil.start( "harvesting schema " + schema );
                // Every schema is harvested on the same connection, mint and environment context;
                // SQL failures inside are handled per object type there, so one schema's errors do
                // not stop the next schema.
                collectDatabaseSchema( config, mint, connection, databaseName, databaseAsset, db, schema, environmentContext );
                InstrumentationUtil.end();

            });

            // postConvert receives the set of schemas that were harvested, not every schema the
            // driver listed.
            postConvert( config, mint, connection, databaseAsset, schemasToProcess );

        } catch (SQLException e) {
            // Reached when getMetaData or a product name call fails; it logs and returns, so
            // collectDetail moves on to the next database rather than aborting.
            handleConnectionError( "Unable to catalog any metadata from the database.", e );
        }
    }

    /**
     * Default: the driver supports schemas, so convert lists them through
     * DatabaseMetaData.getSchemas and checks requested names against that list.
     */
    protected boolean supportsSchemas() {
        return true;
    }

    protected final Resource catalogDatabase( T config, DatabaseAsset databaseAsset, JdbcIriMint mint ) {

        // Two IRIs: one for the database itself and one for its catalog record, which
        // createCatalogRecord links below.
        Resource databaseResource = mint.coinDatabaseIri( databaseAsset );
        Resource databaseRecordResource = mint.coinDatabaseRecordIri( config.getCatalogName(), databaseAsset );

        catalogModel.add( databaseResource, RDF.type, KosTerms.Database );
        catalogModel.add( databaseResource, KosTerms.hasDatabaseType, getDatabaseType() );
        // localId is the database id, which is the configured id when one was accepted and the
        // resolved name otherwise.
        catalogModel.add( databaseResource, KosTerms.localId, databaseAsset.getId() );

        // add the DatabaseConnectionInfo resource (which the JdbcUrl resource will hang off)
        Resource databaseConnectionResource = catalogModel.createResource();
        // The connection info is a blank node; addDatabaseInfoToGraph puts name, environment,
        // server and port on it, and the JDBC URL is attached to it further down.
        catalogModel.add( databaseResource, KosTerms.hasDatabaseConnectionInfo, databaseConnectionResource);
        catalogModel.add( databaseConnectionResource, RDF.type, KosTerms.DatabaseConnectionInfo);

        addDatabaseInfoToGraph(databaseConnectionResource, config, databaseAsset.getName());

        createCatalogRecord( databaseRecordResource, databaseResource );

        // The generated URL string is turned into an IRI resource, not a string literal.
        Resource jdbcUrlResource = ResourceFactory.createResource( generateJdbcUrl(config, databaseAsset.getName()) );
        catalogModel.add( databaseConnectionResource, KosTerms.jdbcUrl, jdbcUrlResource );

        return databaseResource;
    }

    /**
     * Value passed as the catalog argument of every DatabaseMetaData call here; the default is the
     * name itself. Under JDBC rules a null catalog means "do not narrow by catalog", which an
     * override can return.
     */
    protected String getMetadataDatabasePatternValue(String connectionDatabaseName) {
        return connectionDatabaseName;
    }

    /**
     * TABLE_TYPE values that collectTables catalogs as tables; subclasses can widen or rename the
     * list.
     */
    protected String[] getTableTypesToSearch() {
        return new String[]{TYPE_TABLE};
    }

    /**
     * TABLE_TYPE values cataloged as views; only a value equal to "MATERIALIZED VIEW" gets the
     * materialized view type in collectView.
     */
    protected String[] getViewTypesToSearch() {
        return new String[]{TYPE_VIEW, TYPE_MATERIALIZED_VIEW};
    }

    protected boolean isAuthenticationError( SQLException ex) {
        // SQLSTATE class 28 is the standard class for invalid authorization; a five-character
        // state such as "28000" counts, while "08001", a shorter "28", or a null state do not.
        return ex.getSQLState() != null && ex.getSQLState().startsWith( "28" ) && ex.getSQLState().length() == 5;
    }

    /**
     * Catalogs one column and links it under its table's IRI, which is coined again here from the
     * same schema and table names as collectBaseTable used.
     */
    private Resource collectColumn( T config, ColumnMetadata columnMetadata, DatabaseAsset databaseAsset ) {

        JdbcIriMint mint = jdbcMintFactory.createMint( catalogModel, config.getIriBase() );

        Resource table = mint.coinTableUri( databaseAsset, columnMetadata.databaseSchema, columnMetadata.tableName );

        // map the column's data typeMapped to a common type number, then narrow it to a (usually) universally usable JDBC type enum value
        JDBCType dataType = JDBCType.OTHER;

        try {
            // JDBCType.valueOf(int) throws IllegalArgumentException for a vendor code outside the
            // enum, in which case the type stays OTHER; a DATA_TYPE of 12, for example, gives
            // VARCHAR.
            dataType = JDBCType.valueOf( columnMetadata.dataTypeNum );
        } catch ( IllegalArgumentException e) {
            log.warn(logMessageHandler.handleWarningMessage( CollectorExecutionMessageTypeEnum.Other, "Encountered non-standard type " + columnMetadata.typeName + " at column " + columnMetadata.columnIndex + " in table " + columnMetadata.tableName, null ) );
        }

        Resource column = mint.coinColumnUri( databaseAsset, columnMetadata.databaseSchema, columnMetadata.tableName, columnMetadata.columnName );
        Resource columnRec = mint.coinColumnRecordUri( config.getCatalogName(), databaseAsset, columnMetadata.databaseSchema, columnMetadata.tableName, columnMetadata.columnName );

        // Empty or null remarks add no description triple.
        if ( columnMetadata.remarks != null && !columnMetadata.remarks.isEmpty() ) {
            getCatalogModel().add( column, KosTerms.description, columnMetadata.remarks );
        }

        // The log shows schema.table.column and the coined IRI, which helps match log lines to
        // catalog resources.
        log.info( logMessageHandler.handleCollectorStatusMessage( "Cataloging column " + columnMetadata.databaseSchema + "." + columnMetadata.tableName + "." + columnMetadata.columnName + ": " + column.getURI() ) );

        createCatalogRecord( columnRec, column );

        getCatalogModel().add( column, RDF.type, KosTerms.DatabaseColumn );
        getCatalogModel().add( column, KosTerms.localId, ResourceFactory.createStringLiteral(columnMetadata.columnName) );
        addNullableIntLiteralToModel( column, KosTerms.columnIndex, columnMetadata.columnIndex );

        // The enum value is looked up in JDBC_TYPE_MAP, which is built once from the
        // jdbcTypeNumber statements of the KOS schema model when the class loads.
        getCatalogModel().add( column, KosTerms.hasJdbcType, JDBC_TYPE_MAP.get( dataType ) );

        addNullableStringLiteralToModel( column, KosTerms.columnTypeName, columnMetadata.typeName );
        addNullableIntLiteralToModel( column, KosTerms.columnSize, columnMetadata.columnSize );
        // isNullable is true only for 1, the JDBC columnNullable code; 0 (no nulls) and 2
        // (nullability unknown) both become false.
        addNullableBooleanLiteralToModel( column, KosTerms.columnIsNullable, columnMetadata.isNullable() );
        addNullableStringLiteralToModel( column, KosTerms.columnDefaultValue, columnMetadata.defaultValue );

        // This link is what places the column under its table; without it the column would exist
        // in the graph but belong to no table.
        getCatalogModel().add( table, KosTerms.hasColumn, column );
        return column;
    }

    /**
     * Extract a String value from a result set using the appropriate method. By default, the standard getString method for the JdbcType is used,
     * but in some cases, a database may not support the method.
     * The default is to call {@link java.sql.ResultSet#getString(String)}. Types that override this (e.g. oracle) must call the underlying
     * method on the specific ResultSet.
     * @param resultSet A ResultSet object
     * @param objectName The name of the object to extract
     * @return The string value of the object name from the result set.
     * @throws SQLException Thrown if a database error occurred.
     */
    protected String getMetadataResultSetString(ResultSet resultSet, String objectName) throws SQLException {
        // Default reads by column label; a subclass whose driver cannot do so overrides this, and
        // every metadata read in this class that goes through it picks up the override.
        return resultSet.getString(objectName);
    }

    /**
     * Collects columns and returns a data structure of resources for the present tables and views so
     * that further harvesting can occur.
     * @param config A configuration object
     * @param databaseName The name of the database being processed
     * @param connection The connection object
     * @param databaseAsset A DatabaseAsset representing the database being processed
     * @param databaseSchema The name of the database schema being processed
     * @param tableMap The list of tables obtained from the database metadata
     * @return A map of column objects for each table, which can help with later harvesting (statistics and keys)
     */
    private Map<String, List<ColumnMetadata>> collectColumns( T config, String databaseName, ResilientConnection connection, DatabaseAsset databaseAsset, String databaseSchema, Map<String, BaseTableMetadata> tableMap, CollectorEnvironmentContext environmentContext ) {

        // Collect the columns.
        Map<String, List<ColumnMetadata>> tableColumnMap = buildTableColumnMap(databaseName, connection, databaseAsset, databaseSchema);

        // Collect columns for included tables (i.e. tables identified generating the table map). Note the entry value is mutated.
        tableColumnMap.entrySet().stream()
                .filter( entry -> tableMap.containsKey(entry.getKey()) )
                .forEach( entry -> entry.getValue().forEach(columnMetadata -> {
                    // Only columns of tables in tableMap, which holds tables and views of the
                    // searched types, are cataloged; the coined resource is stored on the metadata
                    // object so later steps can find it without minting again.
                    Resource columnResource = collectColumn(config, columnMetadata, databaseAsset);
                    columnMetadata.setColumnResource(columnResource);
                }));

        if ( !config.isDisableExtendedMetadata() ) {
            InstrumentationUtil.start( "harvesting extended column metadata" );
            // The extended hook receives the full table-column map, including columns of tables
            // that were not cataloged above.
            collectExtendedColumnMetadata(config, environmentContext, connection, databaseName, databaseSchema, tableMap, tableColumnMap);
            InstrumentationUtil.end();
        }

        return tableColumnMap;
    }

    /**
     * Runs one getColumns call for the whole schema, with null table and column patterns, and
     * groups rows by TABLE_NAME; each table's list keeps the driver's row order, which JDBC
     * defines as ordered by table and ordinal position.
     */
    protected Map<String, List<ColumnMetadata>> buildTableColumnMap(String databaseName, ResilientConnection connection, DatabaseAsset databaseAsset, String databaseSchema) {

        // A list stores metadata for a large number of columns. It will be dereferenced, and possibly garbage-collected later. For now, it's needed
        // temporarily for statistics, keys, etc. Alternatively, and possibly a better approach, is to process the column result set as it is received.
        Map<String, List<ColumnMetadata>> tableColumnMap = new HashMap<>();

        try {

            // Start with metadata from the connection object.
            final DatabaseMetaData databaseMetaData = connection.getConnection().getMetaData();

            try (Timer.Context ignored = timer("buildTableColumnMap");
                    ResultSet columns = databaseMetaData.getColumns(getMetadataDatabasePatternValue( databaseName ), databaseSchema, null, null)) {

                while (columns.next()) {

                    // Each row becomes an immutable ColumnMetadata, except for its resource, which
                    // collectColumns sets later.
                    ColumnMetadata columnMetadata = getColumnMetadata( columns );

                    // Group the columns by table name.
                    List<ColumnMetadata> tableColumnList = tableColumnMap.computeIfAbsent(columnMetadata.tableName, k -> new ArrayList<>() );
                    tableColumnList.add( columnMetadata );
                }

            } catch (SQLException e) {
                // A failing query is only warned about; the map returned holds whatever rows were
                // read before the failure, possibly none.
                log.warn(logMessageHandler.handleErrorMessage( String.format("An error occurred fetching columns from database metadata for schema %s. No columns will be cataloged for this schema.", databaseSchema), e), e);
            }
        } catch (SQLException e) {
            // Reached when getMetaData itself fails; the empty map is returned and callers carry
            // on without columns for this schema.
            handleConnectionError(String.format("Unable to catalog columns for schema %s.", databaseSchema), e);
        }
        return tableColumnMap;
    }

    /**
     * getInt returns 0 for SQL NULL, so a missing COLUMN_SIZE or DECIMAL_DIGITS reads as 0, and a
     * missing NULLABLE reads as 0 and so as not nullable; the schema label comes from
     * getMetadataTableSchemParamName.
     */
    protected ColumnMetadata getColumnMetadata(ResultSet columns) throws SQLException {
        return ColumnMetadata.builder()
                .columnName( getMetadataResultSetString( columns, "COLUMN_NAME" ) )
                .columnIndex( columns.getInt( "ORDINAL_POSITION" ) )
                .typeName( getMetadataResultSetString( columns, "TYPE_NAME" ) )
                .columnSize( columns.getInt( "COLUMN_SIZE" ) )
                .decimalDigits( columns.getInt( "DECIMAL_DIGITS" ) )
                .dataTypeNum( columns.getInt( "DATA_TYPE" ) )
                .remarks( getMetadataResultSetString( columns, "REMARKS" ) )
                .tableName( getMetadataResultSetString( columns, "TABLE_NAME" ) )
                .databaseSchema( getMetadataResultSetString( columns, getMetadataTableSchemParamName() ) )
                .nullable( columns.getInt( "NULLABLE" ) )
                .defaultValue( getMetadataResultSetString( columns, "COLUMN_DEF" ) )
                .build();
    }

    /**
     * Catalogs one table, then its primary keys, foreign keys, external URL and, unless lineage is
     * disabled, table lineage; each step catches and logs its own SQL errors, so the table
     * resource is returned even when a later step fails.
     */
    private Resource collectTable( T config, ResilientConnection connection, Resource db, BaseTableMetadata baseTableMetadata, String databaseName, DatabaseAsset databaseAsset, CollectorEnvironmentContext environmentContext ) {

        JdbcIriMint mint = jdbcMintFactory.createMint( catalogModel, config.getIriBase() );

        Resource tableResource = collectBaseTable( config, db, baseTableMetadata, databaseAsset, KosTerms.DatabaseTable );

        // Collect the primary key information
        InstrumentationUtil.start( "harvesting primary keys for table " + baseTableMetadata.tableName );
        // Key harvesting needs the table resource from collectBaseTable, which is why the base
        // table is cataloged first.
        collectPrimaryKeys( connection, baseTableMetadata, databaseName, databaseAsset, mint, tableResource, environmentContext );
        InstrumentationUtil.end();

        // Collect the foreign key information
        InstrumentationUtil.start( "harvesting foreign keys for table " + baseTableMetadata.tableName );
        collectForeignKeys( config, connection, baseTableMetadata, databaseName, databaseAsset, mint, tableResource, environmentContext );
        InstrumentationUtil.end();

        // collect externalUrl
        InstrumentationUtil.start( "collecting externalUrl for table " + baseTableMetadata.tableName );
        // collectExternalUrl does nothing by default; a subclass adds a URL for the table here.
        collectExternalUrl( config, databaseName, baseTableMetadata, KosTerms.DatabaseTable, tableResource, environmentContext );
        InstrumentationUtil.end();

        // Collect lineage information.
        if ( !config.isDisableLineage() ) {
            InstrumentationUtil.start( "calling collectTableLineage" );
            // The default collectTableLineage is empty, so table lineage appears only for
            // collectors that override it.
            collectTableLineage(config, mint, databaseName, databaseAsset, baseTableMetadata, tableResource);
            InstrumentationUtil.end();
        }

        return tableResource;
    }

    /**
     * Collect lineage for a table.
     * @param config A configuration object
     * @param mint A mint for KOS records
     * @param databaseName The name of the database
     * @param databaseAsset A DatabaseAsset representing the database being processed
     * @param baseTableMetadata The metadata of the table, as obtained from the database
     * @param tableResource A resource for the newly-cataloged table
     */
    protected void collectTableLineage(T config, JdbcIriMint mint, String databaseName, DatabaseAsset databaseAsset, BaseTableMetadata baseTableMetadata, Resource tableResource) {
    }

    /**
     * Builds a PrimaryKey node holding an ordered ColumnList for the table, or writes nothing when
     * the table has no key rows.
     */
    private void collectPrimaryKeys( ResilientConnection connection, BaseTableMetadata baseTableMetadata, String databaseName, DatabaseAsset databaseAsset, JdbcIriMint mint, Resource tableResource, CollectorEnvironmentContext environmentContext ) {

        try {

            // Start with metadata from the connection object.
            final DatabaseMetaData databaseMetaData = connection.getConnection().getMetaData();

            try  {

                // Sort the keys map by sequence, to ensure column order is maintained correctly.
                SortedMap<Integer, String> pkMap = new TreeMap<>();

                // pkMap is sorted by KEY_SEQ, so rows returned as seq 2 "order_id" then seq 1
                // "customer_id" are written as 1 customer_id, 2 order_id; a repeated KEY_SEQ
                // replaces the earlier column, and pkName keeps the PK_NAME of the last row read.
                String pkName = null;
                for ( AbstractJdbcCollector.PrimaryKeyResult pkResult : getPrimaryKeys( connection, databaseMetaData, baseTableMetadata, databaseName, environmentContext ) ) {
                    pkName = pkResult.getKeyName();
                    pkMap.put( pkResult.getKeySeq(), pkResult.getColumnName() );
                }

                // No key rows means no PrimaryKey node at all, not an empty one.
                if ( !pkMap.isEmpty() ) {

                    Resource pkResource = getCatalogModel().createResource();
                    getCatalogModel().add( pkResource, RDF.type, KosTerms.PrimaryKey );
                    getCatalogModel().add( tableResource, KosTerms.hasPrimaryKey, pkResource );
                    addNullableStringLiteralToModel( pkResource, KosTerms.primaryKeyName, pkName );

                    Resource columnListResource = getCatalogModel().createResource();
                    getCatalogModel().add( pkResource, KosTerms.hasKeyColumns, columnListResource );
                    getCatalogModel().add( columnListResource, RDF.type, KosTerms.ColumnList );

                    pkMap.forEach((position, columnName) -> {

                        Resource columnListEntryResource = getCatalogModel().createResource();
                        getCatalogModel().add( columnListEntryResource, RDF.type, KosTerms.ColumnListEntry );
                        getCatalogModel().add( columnListResource, KosTerms.hasColumnListEntry, columnListEntryResource );

                        // The column IRI is coined from the table's schema, table and column
                        // names, which is how the key entry meets the column resource that
                        // collectColumn coins.
                        Resource columnResource = mint.coinColumnUri( databaseAsset, baseTableMetadata.parentTableSchemaName, baseTableMetadata.tableName, columnName );
                        // listIndex is the KEY_SEQ value, which JDBC numbers from 1.
                        addNullableIntLiteralToModel( columnListEntryResource, KosTerms.listIndex, position );
                        getCatalogModel().add( columnListEntryResource, KosTerms.hasMemberColumn, columnResource );

                    });

                }

            } catch (SQLException e) {
                // A failed key query leaves the table without a PrimaryKey node; the message and
                // exception go to logMessageHandler.
                logMessageHandler.handleErrorMessage( CollectorExecutionMessageTypeEnum.Other, String.format( "Error fetching primary keys for table %s.", baseTableMetadata.tableName ), "See the log for more information.", e );
            }
        } catch (SQLException e) {
            handleConnectionError( String.format( "Unable to catalog primary keys for table %s.", baseTableMetadata.tableName ), e );
        }
    }

    /**
     * Returns the key rows for one table, either from a per-schema cache filled by one schema-wide
     * query or from a query for this table alone, as supportsSchemaLevelKeyHarvesting chooses.
     */
    private List<PrimaryKeyResult> getPrimaryKeys(ResilientConnection connection, DatabaseMetaData databaseMetaData, BaseTableMetadata baseTableMetadata, String databaseName, CollectorEnvironmentContext environmentContext) throws SQLException {

        List<PrimaryKeyResult> ret = new ArrayList<>();
        // A null schema becomes "", which JDBC reads as "objects without a schema"; null would
        // mean "do not narrow by schema".
        String schema = Optional.ofNullable( baseTableMetadata.parentTableSchemaName ).orElse( "" );
        String database = getMetadataDatabasePatternValue( databaseName );

        if (supportsSchemaLevelKeyHarvesting()) {

            // Cache layout in the environment context: database pattern value, then schema, then
            // table name, then that table's key rows.
            Map<String, Map<String, List<PrimaryKeyResult>>> schemaMap
                    = environmentContext.getPrimaryKeyResultMap().computeIfAbsent( database, d -> new HashMap<>() );

            // The first table of a schema fills the cache for the whole schema; later tables of
            // that schema are served from the map without another query.
            Map<String, List<PrimaryKeyResult>> tableMap = schemaMap.get(schema);
            if ( tableMap == null ) {

                tableMap = new HashMap<>();
                // The map is registered before the query runs, so if the query throws, the schema
                // stays cached as empty and its later tables get empty lists without a second
                // query.
                schemaMap.put( schema, tableMap );

                try (Timer.Context ignored = timer( "getPrimaryKeys" );
                        Statement s = connection.getConnection().createStatement();
                        ResultSet rs = getPrimaryKeysResultSet( s, databaseMetaData, database, schema, null ) ) {
                    while (rs.next()) {
                        String tableName = getMetadataResultSetString( rs, "TABLE_NAME" );
                        List<PrimaryKeyResult> pkList = tableMap.computeIfAbsent( tableName, t -> new ArrayList<>() );
                        // Each row is filed under its TABLE_NAME, so one schema-wide result serves
                        // every table in the schema.
                        pkList.add( PrimaryKeyResult.fromResultSetRow( rs ) );
                    }
                }
            }

            // A table absent from the schema-wide result gets an immutable empty list, which
            // computeIfAbsent also stores in the cache.
            ret = tableMap.computeIfAbsent( baseTableMetadata.getTableName(), t -> Collections.emptyList() );
        } else {

            // Per-table query: the table name narrows the result, so every row belongs to this
            // table.
            try (Timer.Context ignored = timer( "getPrimaryKeys" );
                    Statement s = connection.getConnection().createStatement();
                    ResultSet rs = getPrimaryKeysResultSet( s, databaseMetaData, database, schema, baseTableMetadata.tableName ) ) {
                while (rs.next()) {
                    ret.add( PrimaryKeyResult.fromResultSetRow( rs ) );
                }
            }
        }

        // Callers get a read-only view of the list.
        return Collections.unmodifiableList( ret );
    }

    // most collectors do not support schema-level key harvesting, so the default is false
    // for the collectors that do, the collector should explicitly override this and return true
    protected boolean supportsSchemaLevelKeyHarvesting() {
        // Returning true switches getPrimaryKeys and getForeignKeys to one query per schema whose
        // rows are cached in the CollectorEnvironmentContext for the rest of the database.
        return false;
    }

    @Value
    @AllArgsConstructor( access = AccessLevel.PRIVATE )
    @EqualsAndHashCode
    @ToString
    private static final class PrimaryKeyResult {
        private final String keyName;
        private final String columnName;
        private final int keySeq;

        public static PrimaryKeyResult fromResultSetRow( ResultSet rs ) throws SQLException {
            // getInt returns 0 for a null KEY_SEQ, which would then share position 0 in
            // collectPrimaryKeys.
            return new PrimaryKeyResult( rs.getString( "PK_NAME" ), rs.getString( "COLUMN_NAME" ), rs.getInt( "KEY_SEQ" ) );
        }
    }

    /**
     * Groups imported-key rows by FK_NAME and writes one ForeignKey per group, with a source
     * ColumnList on this table and a target ColumnList on the referenced table.
     */
    private void collectForeignKeys( T config, ResilientConnection connection, BaseTableMetadata baseTableMetadata, String databaseName, DatabaseAsset databaseAsset, JdbcIriMint mint, Resource tableResource, CollectorEnvironmentContext environmentContext ) {

        Map<String, List<ForeignKeyResult>> fkEntries = new HashMap<>();

        try {

            // Start with metadata from the connection object.
            final DatabaseMetaData databaseMetaData = connection.getConnection().getMetaData();

            try  {

                getForeignKeys(connection, databaseMetaData, baseTableMetadata, databaseName, environmentContext).forEach(
                                entry -> {
                                    // Rows are grouped by FK_NAME; a HashMap accepts a null key,
                                    // so rows with a null FK_NAME share one group.
                                    List<ForeignKeyResult> entries = fkEntries.computeIfAbsent( entry.fkName, k -> new ArrayList<>() );
                                    entries.add( entry );
                                }
                );

            } catch (SQLException e) {
                // A failed query leaves fkEntries empty, so the loop below writes no foreign keys
                // for this table.
                log.warn(logMessageHandler.handleErrorMessage( String.format( "Error fetching foreign keys for table %s", baseTableMetadata.tableName ), e ), e);
            }
        } catch (SQLException e) {
            handleConnectionError( String.format( "Unable to catalog foreign keys for table %s.", baseTableMetadata.tableName ), e );
        }

        // Example: FK "fk_order_cust" with rows seq 1 cust_id to customer.id and seq 2 region to
        // customer.region gives one ForeignKey whose source and target lists each hold two
        // entries, paired by equal listIndex.
        fkEntries.forEach((fkName, entries) -> {

            Resource fkResource = getCatalogModel().createResource();
            getCatalogModel().add( fkResource, RDF.type, KosTerms.ForeignKey );
            addNullableStringLiteralToModel( fkResource, KosTerms.foreignKeyName, fkName );
            getCatalogModel().add( tableResource, KosTerms.hasForeignKey, fkResource );

            Resource sourceColumnListResource = getCatalogModel().createResource();
            getCatalogModel().add( fkResource, KosTerms.hasSourceColumns, sourceColumnListResource );
            getCatalogModel().add( sourceColumnListResource, RDF.type, KosTerms.ColumnList );

            Resource targetColumnListResource = getCatalogModel().createResource();
            getCatalogModel().add( fkResource, KosTerms.hasTargetColumns, targetColumnListResource );
            getCatalogModel().add( targetColumnListResource, RDF.type, KosTerms.ColumnList );

            entries.forEach( fk -> {

                Resource sourceColumnListEntryResource = getCatalogModel().createResource();
                getCatalogModel().add( sourceColumnListEntryResource, RDF.type, KosTerms.ColumnListEntry );
                getCatalogModel().add( sourceColumnListResource, KosTerms.hasColumnListEntry, sourceColumnListEntryResource );

                // Source columns belong to the table being cataloged, so its own schema and table
                // name are used.
                Resource sourceColumnResource = mint.coinColumnUri( databaseAsset, baseTableMetadata.parentTableSchemaName, baseTableMetadata.tableName, fk.fkColumnName );
                addNullableIntLiteralToModel( sourceColumnListEntryResource, KosTerms.listIndex, fk.seq );
                getCatalogModel().add( sourceColumnListEntryResource, KosTerms.hasMemberColumn, sourceColumnResource );

                Resource targetColumnListEntryResource = getCatalogModel().createResource();
                getCatalogModel().add( targetColumnListEntryResource, RDF.type, KosTerms.ColumnListEntry );
                getCatalogModel().add( targetColumnListResource, KosTerms.hasColumnListEntry, targetColumnListEntryResource );

                // Target columns are coined in the referenced database, schema and table;
                // getPkDatabaseAsset decides whether that is this database's id or the PKTABLE_CAT
                // value.
                Resource targetColumnResource = mint.coinColumnUri( fk.getPkDatabaseAsset( config.getContext(), config.getSubContext(), getDatabaseLocation(config), databaseAsset.getId() ), fk.pkSchema, fk.pkTableName, fk.pkColumnName );
                addNullableIntLiteralToModel( targetColumnListEntryResource, KosTerms.listIndex, fk.seq );
                getCatalogModel().add( targetColumnListEntryResource, KosTerms.hasMemberColumn, targetColumnResource );

            });

        });

    }

    @Value
    @AllArgsConstructor( access = AccessLevel.PRIVATE )
    @EqualsAndHashCode
    @ToString
    private static final class ForeignKeyResult {

        private final String pkDb;
        private final String fkDb;
        private final String pkSchema;
        private final String pkTableName;
        private final String pkColumnName;
        private final String fkColumnName;
        private final String fkName;
        private final int seq;

        /**
         * Chooses the referenced database's id: a null or empty PKTABLE_CAT, or one equal to
         * FKTABLE_CAT, means the same database and uses databaseId; for fkDb "sales" and pkDb "hr"
         * the id is "hr". No name is set on the asset built here.
         */
        public DatabaseAsset getPkDatabaseAsset( String context, String subcontext, String location, String databaseId ) {
            return DatabaseAsset.builder()
                    .context( context )
                    .subContext( subcontext )
                    .location( location )
                    .id( pkDb == null || pkDb.isEmpty() || pkDb.equals( fkDb ) ? databaseId : pkDb )
                    .build();
        }

        public static ForeignKeyResult fromResultSetRow( ResultSet rs ) throws SQLException {
            // getInt returns 0 for a null KEY_SEQ; every other value is read as a string, so
            // missing catalogs or schemas come back as null.
            return new ForeignKeyResult( rs.getString( "PKTABLE_CAT" ), rs.getString( "FKTABLE_CAT" ), rs.getString( "PKTABLE_SCHEM" ),
                    rs.getString( "PKTABLE_NAME" ), rs.getString( "PKCOLUMN_NAME" ), rs.getString( "FKCOLUMN_NAME" ),
                    rs.getString( "FK_NAME" ), rs.getInt( "KEY_SEQ" ) );
        }
    }

    /**
     * Same caching pattern as getPrimaryKeys, but rows are keyed by FKTABLE_NAME, so each table
     * receives the keys it imports, that is, those whose referencing columns are its own.
     */
    private List<ForeignKeyResult> getForeignKeys( ResilientConnection connection, DatabaseMetaData databaseMetaData, BaseTableMetadata baseTableMetadata, String databaseName, CollectorEnvironmentContext environmentContext ) throws SQLException {

        List<ForeignKeyResult> ret = new ArrayList<>();
        String database = getMetadataDatabasePatternValue( databaseName );
        String schema = Optional.ofNullable( baseTableMetadata.parentTableSchemaName ).orElse( "" );

        if (supportsSchemaLevelKeyHarvesting()) {

            Map<String, Map<String, List<ForeignKeyResult>>> schemaMap
                    = environmentContext.getForeignKeyResultMap().computeIfAbsent( database, d -> new HashMap<>() );

            Map<String, List<ForeignKeyResult>> tableMap = schemaMap.get(schema);
            // As for primary keys, the empty map is stored before the query, so a failed
            // schema-wide query leaves the schema cached as empty.
            if ( tableMap == null ) {

                tableMap = new HashMap<>();
                schemaMap.put( schema, tableMap );

                try (Timer.Context ignored = timer( "getForeignKeys" );
                        Statement s = connection.getConnection().createStatement();
                        ResultSet rs = getForeignKeysResultSet( s, databaseMetaData, database, schema, null ) ) {
                    while (rs.next()) {
                        String tableName = getMetadataResultSetString( rs, "FKTABLE_NAME" );
                        List<ForeignKeyResult> pkList = tableMap.computeIfAbsent( tableName, t -> new ArrayList<>() );
                        pkList.add( ForeignKeyResult.fromResultSetRow( rs ) );
                    }
                }
            }

            // Tables with no imported keys get an immutable empty list, which is also kept in the
            // cache.
            ret = tableMap.computeIfAbsent( baseTableMetadata.getTableName(), t -> Collections.emptyList() );
        } else {

            // this should perform better for collectors that don't perform well without a table name specified
            try (Timer.Context ignored = timer( "getForeignKeys" );
                    Statement s = connection.getConnection().createStatement();
                    ResultSet rs = getForeignKeysResultSet( s, databaseMetaData, database, schema, baseTableMetadata.tableName ) ) {
                while (rs.next()) {
                    ret.add( ForeignKeyResult.fromResultSetRow( rs ) );
                }
            }
        }

        return ret;
    }

    /**
     * Gathers statistics per table with two queries: an exact COUNT(*) for the row count, then one
     * aggregate query over all columns, possibly sampled; the returned row counts drive
     * collectStatisticsViaScan.
     */
    private Map<BaseTableMetadata, Long> collectStatisticsViaAggregation(T config, ResilientConnection jdbcConnection, String databaseName,
            DatabaseAsset databaseAsset, String databaseSchema, Map<String, BaseTableMetadata> tableMap,
            Map<String, List<ColumnMetadata>> columnMap) {

        log.info( logMessageHandler.handleCollectorStatusMessage( "Harvesting column statistics via aggregation, for schema " + databaseSchema + "." ) );
        Map<BaseTableMetadata, Long> rowCountMap = new HashMap<>();

        JdbcDialect dialect = getJdbcDialect();
        // The database name is converted once so createQualifiedTableName gets it in the form the
        // dialect expects.
        databaseName = getCollectorContext().getLiteralIdentifierConverter().convertLiteralIdentifier( databaseName );
        for (Map.Entry<String, BaseTableMetadata> entry : tableMap.entrySet()) {

            // the key is the table name, which we use to get statistics from above
            String tableName = entry.getKey();
            BaseTableMetadata tableMetadata = entry.getValue();

            String qualifiedTableName = dialect.createQualifiedTableName(databaseName, databaseSchema, tableName);

            JdbcIriMint mint = jdbcMintFactory.createMint( catalogModel, config.getIriBase() );

            // get row count
            long rowCount = -1;
            // The row count is taken without sampling, so it is exact; it stays -1 if the query
            // fails.
            String countQuery = "SELECT COUNT(*) FROM " + qualifiedTableName;

            try {

                Connection connection = jdbcConnection.getConnection();

                try (Timer.Context ignored = timer( "collectStatisticsViaAggregation.table" );
                        PreparedStatement stmt = connection.prepareStatement(countQuery);
                        ResultSet rs = stmt.executeQuery() ) {

                    // Preconditions.checkState throws IllegalStateException when the result has no
                    // row.
                    Preconditions.checkState( rs.next(), "Expected exactly one row with aggregated statistics" );

                    int index = 0;

                    Resource tableResource = mint.coinTableUri( databaseAsset, tableMetadata.parentTableSchemaName, tableMetadata.tableName );

                    index++;
                    rowCount = rs.getLong( index );
                    getCatalogModel().add( tableResource, KosTerms.rowCount, ResourceFactory.createTypedLiteral( rowCount ) );
                    // Only tables whose count succeeded enter rowCountMap, and
                    // collectStatisticsViaScan skips every table missing from it.
                    rowCountMap.put( tableMetadata, rowCount );

                } catch (SQLException e) {
                    log.warn(logMessageHandler.handleErrorMessage( "Error fetching statistics for " + qualifiedTableName, e), e);
                }
            } catch (SQLException e) {
                handleConnectionError( "Unable to catalog statistics for " + qualifiedTableName, e );
            }

            // An empty column map for the whole schema skips the second query; a table with no
            // columns of its own still runs it with just COUNT(*).
            if (!columnMap.isEmpty()) {

                // Selected expressions must be appended in exactly the order they are read back
                // below, since results are read by position. For a column id the dialect calls
                // comparable, integral and numeric, with COUNT DISTINCT supported, positions are 1
                // COUNT(*), 2 COUNT(id), 3 COUNT(DISTINCT id), 4 MIN, 5 MAX, 6 AVG, 7 the standard
                // deviation.
                StringBuilder statisticsQuery = new StringBuilder("SELECT COUNT(*)" );

                List<ColumnMetadata> columns = columnMap.get( tableName );

                if ( columns != null ) {
                    for ( ColumnMetadata mapping : columns ) {

                        // Column names are quoted by the dialect, so mixed-case or reserved names
                        // are addressed exactly.
                        String columnName = dialect.quoteId(mapping.columnName);

                        if (dialect.isComparable(mapping.typeName, mapping.decimalDigits)) {
                            statisticsQuery.append(",  COUNT(").append(columnName).append(")");
                            if (dialect.isCountDistinctSupported() ) {
                                statisticsQuery.append(", COUNT(DISTINCT ").append(columnName).append(")");
                            }
                            // Minimum and maximum of string values are only selected when string
                            // sampling is on; other comparable types always get them.
                            if (!dialect.isString(mapping.typeName) || config.isSampleStringValues()) {
                                statisticsQuery.append(", MIN(").append(columnName).append(")");
                                statisticsQuery.append(", MAX(").append(columnName).append(")");
                            }
                        }

                        // Average and standard deviation depend only on the numeric test, not on
                        // comparability.
                        if (dialect.isNumeric(mapping.typeName, mapping.decimalDigits)) {
                            statisticsQuery.append(", AVG(").append(columnName).append(")");
                            statisticsQuery.append(", ").append(dialect.getStandardDeviationFunction( ) ).append("(").append(columnName).append(")");
                        }

                        if (dialect.isString(mapping.typeName)) {
                            String charLengthFn = dialect.getStringLengthFn();
                            statisticsQuery.append(", MIN(").append(charLengthFn).append("(").append(columnName).append("))");
                            statisticsQuery.append(", MAX(").append(charLengthFn).append("(").append(columnName).append("))");
                            // Casting lengths to the dialect's double precision type makes the
                            // average a floating value rather than one computed over integers.
                            statisticsQuery.append(", AVG( CAST(").append(charLengthFn).append("(").append(columnName).append(") AS ").append(dialect.getDoublePrecisionTypeName() ).append("))");
                        }
                    }
                }

                statisticsQuery.append("\nFROM ").append(qualifiedTableName);
                // Sampling is decided from the exact row count; 100 means a full scan and adds no
                // sampling clause.
                int samplePercent = determineSamplingPercentage(dialect, config, rowCount);
                if (samplePercent != 100) {
                    String sampleString = dialect.generateSamplingString(config.getTargetSampleSize(), samplePercent);
                    statisticsQuery.append(" ").append(sampleString);
                }

                try {

                    Connection connection = jdbcConnection.getConnection();

                    try (Timer.Context ignored = timer( "collectStatisticsViaAggregation.column" );
                            PreparedStatement stmt = connection.prepareStatement(statisticsQuery.toString());
                            ResultSet rs = stmt.executeQuery()) {

                        // The first column of the single row is COUNT(*) over the rows actually
                        // read, which differs from rowCount when sampling is applied.
                        Preconditions.checkState(rs.next(), "Expected exactly one row with aggregated statistics");
                        int index = 0;

                        Resource tableResource = mint.coinTableUri( databaseAsset, tableMetadata.parentTableSchemaName, tableMetadata.tableName );

                        index++;
                        long sampleCount = rs.getLong(index);
                        // sampleCount is stored on the table so readers can tell how many rows the
                        // column statistics came from.
                        getCatalogModel().add( tableResource, KosTerms.sampleCount, ResourceFactory.createTypedLiteral( sampleCount ) );

                        if ( columns != null ) {
                            for ( ColumnMetadata columnMetadata : columns ) {

                                Resource column = mint.coinColumnUri( databaseAsset, columnMetadata.databaseSchema, columnMetadata.tableName, columnMetadata.columnName );

                                String typeName = columnMetadata.typeName;
                                if (dialect.isComparable(typeName, columnMetadata.decimalDigits)) {

                                    index++;
                                    long nonNullValueCount = rs.getLong(index);
                                    // The sampled non-null count is written both as the column's
                                    // count and as the sample count; only the estimated figure is
                                    // scaled.
                                    getCatalogModel().add(column, KosTerms.columnNonnullValueCount,
                                            ResourceFactory.createTypedLiteral(nonNullValueCount));
                                    getCatalogModel().add(column, KosTerms.sampleNonnullValueCount,
                                            ResourceFactory.createTypedLiteral(nonNullValueCount));
                                    // Scales sample counts up to the whole table with integer
                                    // division: rowCount 10000 and sampleCount 2000 give 5, so
                                    // 1500 non-null sampled values are estimated as 7500; a sample
                                    // of 0 rows uses 1.
                                    long multiplier = sampleCount == 0 ? 1 : rowCount / sampleCount;
                                    getCatalogModel().add(column, KosTerms.estimatedColumnNonnullValueCount,
                                            ResourceFactory.createTypedLiteral(nonNullValueCount * multiplier));

                                    if (dialect.isCountDistinctSupported()) {
                                        index++;
                                        // Cardinality is read only when the dialect supports COUNT
                                        // DISTINCT, matching the append above; the estimate uses
                                        // the same multiplier, which assumes distinct values grow
                                        // with the table.
                                        long columnCardinality = rs.getLong(index);
                                        getCatalogModel().add(column, KosTerms.columnCardinality,
                                                ResourceFactory.createTypedLiteral(columnCardinality));
                                        getCatalogModel().add(column, KosTerms.sampleCardinality,
                                                ResourceFactory.createTypedLiteral(columnCardinality));
                                        getCatalogModel().add(column, KosTerms.estimatedColumnCardinality,
                                                ResourceFactory.createTypedLiteral(columnCardinality * multiplier));
                                    }

                                    if (dialect.isIntegral(typeName, columnMetadata.decimalDigits)) {

                                        // The pre-increment reads the next position, the MIN, and
                                        // the following call reads the MAX; the dialect turns the
                                        // raw values into typed literals, and a null literal adds
                                        // no triple.
                                        Literal minValue = dialect.getLiteralForValue(rs, typeName, columnMetadata.decimalDigits, ++index);
                                        if ( minValue != null ) {
                                            getCatalogModel().add( column, KosTerms.columnMinimumIntegerValue, minValue );
                                        }

                                        Literal maxValue = dialect.getLiteralForValue(rs, typeName, columnMetadata.decimalDigits, ++index);
                                        if ( maxValue != null ) {
                                            getCatalogModel().add( column, KosTerms.columnMaximumIntegerValue, maxValue );
                                        }

                                    } else if (dialect.isNumeric(typeName, columnMetadata.decimalDigits)) {

                                        Literal minValue = dialect.getLiteralForValue(rs, typeName, columnMetadata.decimalDigits, ++index);
                                        if ( minValue != null ) {
                                            getCatalogModel().add( column, KosTerms.columnMinimumDecimalValue, minValue );
                                        }

                                        Literal maxValue = dialect.getLiteralForValue(rs, typeName, columnMetadata.decimalDigits, ++index);
                                        if ( maxValue != null ) {
                                            getCatalogModel().add( column, KosTerms.columnMaximumDecimalValue, maxValue );
                                        }

                                    } else if (dialect.isString(typeName) && config.isSampleStringValues()) {

                                        // String minimum and maximum are read only when string
                                        // sampling is on, matching the condition used when the
                                        // query was built.
                                        Literal minValue = dialect.getLiteralForValue(rs, typeName, columnMetadata.decimalDigits, ++index);
                                        if ( minValue != null ) {
                                            getCatalogModel().add( column, KosTerms.columnMinimumStringValue, minValue );
                                        }

                                        Literal maxValue = dialect.getLiteralForValue(rs, typeName, columnMetadata.decimalDigits, ++index);
                                        if ( maxValue != null ) {
                                            getCatalogModel().add( column, KosTerms.columnMaximumStringValue, maxValue );
                                        }

                                    }
                                }

                                // Average and standard deviation follow the comparable block, as
                                // in the query; rs.getDouble returns 0.0 for SQL NULL.
                                if ( dialect.isNumeric( typeName, columnMetadata.decimalDigits ) ) {
                                    getCatalogModel().add( column, KosTerms.columnAverageValue, ResourceFactory.createTypedLiteral( rs.getDouble( ++index ) ) );

                                    getCatalogModel().add( column, KosTerms.columnStandardDeviation, ResourceFactory.createTypedLiteral( rs.getDouble( ++index ) ) );
                                }

                                // Length statistics come last for string columns, in the order
                                // MIN, MAX, AVG used when building the query.
                                if ( dialect.isString( typeName ) ) {
                                    getCatalogModel().add( column, KosTerms.columnMinimumLength, ResourceFactory.createTypedLiteral( rs.getLong( ++index ) ) );

                                    getCatalogModel().add( column, KosTerms.columnMaximumLength, ResourceFactory.createTypedLiteral( rs.getLong( ++index ) ) );

                                    getCatalogModel().add( column, KosTerms.columnAverageLength, ResourceFactory.createTypedLiteral( rs.getDouble( ++index ) ) );
                                }

                            }
                        }

                    } catch (SQLException e) {
                        // A failed aggregate query is only warned about, and the query text is
                        // logged at debug level to help find the offending expression.
                        log.warn(logMessageHandler.handleErrorMessage( "An error occurred fetching statistics via aggregation for " + qualifiedTableName, e), e);
                        log.debug( "Statistic query: {}", statisticsQuery);
                    }
                } catch (SQLException e) {
                    handleConnectionError( "Unable to catalog statistics for " + qualifiedTableName, e );
                }
            }
        }

        return rowCountMap;
    }

    /**
     * Reads sampled rows of every comparable column and feeds each value to per-column
     * aggregators, which then emit their own statistics; it depends on the row counts from
     * collectStatisticsViaAggregation.
     */
    private void collectStatisticsViaScan( T config, ResilientConnection jdbcConnection, String databaseName,
            DatabaseAsset databaseAsset, String databaseSchema, Map<String, BaseTableMetadata> tableMap, Map<String, List<ColumnMetadata>> columnMap,
            Map<BaseTableMetadata, Long> rowCountMap ) {

        log.info( logMessageHandler.handleCollectorStatusMessage( "Harvesting column statistics via scan of sample data, for schema " + databaseSchema ) );

        JdbcDialect dialect = getJdbcDialect();
        databaseName = getCollectorContext( ).getLiteralIdentifierConverter().convertLiteralIdentifier( databaseName );
        for (Map.Entry<String, BaseTableMetadata> entry : tableMap.entrySet()) {

            // the key is the table name, which we use to get statistics from above
            String tableName = entry.getKey();
            BaseTableMetadata tableMetadata = entry.getValue();

            // Tables whose row count query failed are skipped, since the sampling percentage needs
            // a count.
            Long rowCount = rowCountMap.get(tableMetadata);
            if ( rowCount == null ) {
                continue;
            }

            int samplePercent = determineSamplingPercentage(dialect, config, rowCount);
            StringBuilder buf = new StringBuilder("SELECT ");

            List<ColumnMetadata> columns = columnMap.get(tableName);

            JdbcIriMint mint = jdbcMintFactory.createMint( catalogModel, config.getIriBase() );

            // for statistics, retain both columns processed and column resources, for use in collection, below
            List<Resource> columnResources = new ArrayList<>();
            // aggregators and columnResources run in parallel: one entry per comparable column, in
            // the order those columns appear in the select list.
            List<List<Aggregator>> aggregators = new ArrayList<>();

            boolean first = true;

            if (columns != null) {

                for ( ColumnMetadata columnMetadata : columns ) {
                    if (dialect.isComparable(columnMetadata.typeName, columnMetadata.decimalDigits)) {

                        Resource column = mint.coinColumnUri( databaseAsset, columnMetadata.databaseSchema, columnMetadata.tableName, columnMetadata.columnName );
                        columnResources.add( column );

                        String columnName = dialect.quoteId(columnMetadata.columnName);

                        // The flag puts a comma before every column but the first; it also stays
                        // true when no column is comparable.
                        if (!first) {
                            buf.append(",\n");
                        }
                        buf.append(columnName);

                        // set up aggregators for the various column types
                        List<Aggregator> aggregatorsForColumn;
                        // Strings without value sampling only get a MinhashAggregator; with
                        // sampling they also get sample values and a tally histogram; numeric
                        // columns get a numeric histogram; other comparable types get no
                        // aggregators but still keep a select position.
                        if ( dialect.isString(columnMetadata.typeName) && !config.isSampleStringValues() ) {

                            aggregatorsForColumn = List.of(new MinhashAggregator());

                        } else if ( dialect.isString(columnMetadata.typeName) ) {

                            aggregatorsForColumn = List.of(new SampleValueAggregator(), new TallyHistogramAggregator( false, String.class ), new MinhashAggregator());

                        } else if ( dialect.isNumeric(columnMetadata.typeName, columnMetadata.decimalDigits) ) {

                            aggregatorsForColumn = List.of(new SampleValueAggregator(), new TallyHistogramAggregator( true, Double.class ), new MinhashAggregator());

                        }  else {
                            aggregatorsForColumn = Collections.emptyList();
                        }
                        aggregators.add( aggregatorsForColumn );

                        first = false;
                    }
                }

                // No comparable column means there is nothing to select, so the table is skipped.
                if (first) {
                    continue;
                }

                String qualifiedTableName = dialect.createQualifiedTableName(databaseName, databaseSchema, tableName);
                buf.append("\nFROM ").append(qualifiedTableName);
                if (samplePercent != 100) {
                    String sampleString = dialect.generateSamplingString(config.getTargetSampleSize(), samplePercent);
                    buf.append(" ").append(sampleString);
                }

                // Rows are ordered by the first column of the table's list, whether or not that
                // column is comparable.
                buf.append("\nORDER BY ").append(dialect.quoteId(columns.get(0).columnName));

                try {

                    Connection connection = jdbcConnection.getConnection();

                    try (Timer.Context ignored = timer( "collectStatisticsViaScan" );
                            PreparedStatement stmt = connection.prepareStatement(buf.toString());
                            ResultSet rs = stmt.executeQuery() ) {

                        // build aggregators via scanning through the rows
                        while (rs.next() ) {

                            // index counts comparable columns only, which matches the select list,
                            // so position index+1 is the current column's value.
                            int index = 0;
                            for ( ColumnMetadata columnMetadata : columns ) {

                                if (dialect.isComparable(columnMetadata.typeName, columnMetadata.decimalDigits)) {

                                    String typeName = columnMetadata.typeName;

                                    // wasNull must be read right after getObject, since it reports
                                    // on the last value read.
                                    Object obj = rs.getObject( index+1 );
                                    Node node = null;

                                    // register the value in the aggregator
                                    if ( !(rs.wasNull()) ) {
                                        if ( dialect.isIntegral(typeName, columnMetadata.decimalDigits) ) {

                                            // parseLong only checks the text: "42" becomes an
                                            // xsd:integer literal, while "99999999999999999999"
                                            // exceeds long, is reported as a warning and is kept
                                            // as a plain string literal.
                                            String s = obj.toString();
                                            try {
                                                // this is just to see if it is a well-formed integer value
                                                @SuppressWarnings("unused") var f = Long.parseLong( s );

                                                node = NodeFactory.createLiteral( s, XSDDatatype.XSDinteger);

                                            } catch ( NumberFormatException nfe) {

                                                reportWarning( "Expecting integer statistic for column %s but encountered some other value: %s; writing that value as a string.".formatted( columnMetadata.columnName, s ) );
                                                node = NodeFactory.createLiteral(s);

                                            }

                                        } else if ( dialect.isNumeric(typeName, columnMetadata.decimalDigits) ) {

                                            // Double.parseDouble checks that the text is numeric
                                            // before RdfUtil.nodeForNumericValue builds a typed
                                            // node from the original object.
                                            String s = obj.toString();
                                            try {
                                                // this is just to see if it is a well-formed float-convertible numeric value
                                                @SuppressWarnings("unused") var f = Double.parseDouble( s );

                                                // now convert to a typed numeric node as appropriate
                                                node = RdfUtil.nodeForNumericValue( obj );

                                            } catch ( NumberFormatException nfe) {

                                                reportWarning( "Expecting numeric statistic for column %s but encountered some other value: %s; writing that value as a string.".formatted( columnMetadata.columnName, s ) );
                                                node = NodeFactory.createLiteral(s);

                                            }

                                        } else if ( dialect.isString(typeName) ) {

                                            // Strings go in as plain literals of their toString()
                                            // value.
                                            node = NodeFactory.createLiteral( obj.toString() );

                                        }

                                    }

                                    // Null values, and values of types matched by no branch,
                                    // produce no node and are not registered.
                                    if ( node != null ) {
                                        for (Aggregator aggregator : aggregators.get(index)) {
                                            // Each aggregator is guarded on its own, so an error
                                            // in one only produces a warning and the others still
                                            // receive the value.
                                            try {
                                                aggregator.register(node);
                                            } catch (Exception e) {
                                                reportWarning( "Error registering aggregated value for %s column. Processing error: %s".formatted( node.getLiteralValue(), e.getMessage()) );
                                            }
                                        }
                                    }

                                    // The increment sits inside the comparable check so that index
                                    // keeps matching both the select list and the aggregators
                                    // list.
                                    index++;
                                }
                            }
                        }

                    } catch (SQLException e) {
                        log.warn(logMessageHandler.handleErrorMessage( "An error occurred fetching statistics via scan for " + qualifiedTableName, e), e);
                    }
                } catch (SQLException e) {
                    handleConnectionError( "Unable to catalog statistics for " + qualifiedTableName, e );
                }

                // build output (statistics, hulls, etc.) from the aggregators

                // aggregators exist only for comparable columns, so index into those
                List<ColumnMetadata> comparableColumns = columns.stream()
                        .filter( c -> dialect.isComparable( c.typeName, c.decimalDigits ) )
                        .toList();
                // comparableColumns, columnResources and aggregators share this index, so the i-th
                // aggregator list emits for the i-th comparable column.
                int index = 0;

                for (List<Aggregator> columnAggregators : aggregators) {
                    for (Aggregator aggregator : columnAggregators) {
                        ColumnMetadata columnMetadata = comparableColumns.get(index);
                        Resource column = columnResources.get( index );
                        String typeName = columnMetadata.typeName;
                        // Emission happens even when the scan query failed, in which case
                        // aggregators emit from whatever they registered, possibly nothing.
                        aggregator.emit(getCatalogModel(), dialect, typeName, columnMetadata.decimalDigits, column);
                    }

                    index++;
                }

            } else {
                // A table with no column rows gets a warning and no scan statistics.
                log.warn(logMessageHandler.handleWarningMessage( "No columns found for table " + tableName + ". No statistics will be collected for this table."));
            }


        }

    }

    /**
     * Calculate the sampling percentage to use in the statistics harvesting phase, given the row count
     * of the table and the configured target sample size.
     * @param dialect The JDBC dialect, which tells whether sampling is supported
     * @param config A configuration object holding the target sample size
     * @param rowCount The number of rows in the table
     * @return An integer value from 1 to 100, indicating the sample percentage to be used. A full scan is indicated by 100.
     */
    private int determineSamplingPercentage(JdbcDialect dialect, T config, long rowCount) {
        // Returns 100 (full scan) when the dialect cannot sample or no target sample size is set.
        Integer targetSampleSize = config.getTargetSampleSize();
        if (!dialect.isSamplingSupported() || targetSampleSize == null) {
            return 100;
        }
        // A target of at least the row count means the whole table fits in the sample; a row count
        // of 0 also lands here.
        if (targetSampleSize >= rowCount) {
            return 100;
        }
        // Tables more than 100 times the target are sampled at the minimum of 1 percent: target
        // 1000 with 500000 rows gives 100000 < 500000, so 1.
        if (targetSampleSize * 100 < rowCount) {
            return 1;
        }
        // Otherwise the percentage is rounded down: target 1000 with 50000 rows gives 100000 /
        // 50000 = 2.
        return (int) (targetSampleSize * 100L / rowCount);
    }

    /**
     * Fetch the primary keys for the database.
     *
     * @param statement The statement
     * @param databaseMetaData The database metadata
     * @param database The name of the database
     * @param databaseSchema The name of the database schema
     * @return A ResultSet object containing the keys
     * @throws SQLException Thrown when a database error occurs
     */
    protected ResultSet getPrimaryKeysResultSet(Statement statement, DatabaseMetaData databaseMetaData, String database, String databaseSchema, String tableName) throws SQLException {
        // Default uses the standard metadata call; an override may run its own query on the given
        // statement instead, and the caller closes both the statement and the returned ResultSet.
        return databaseMetaData.getPrimaryKeys( database, databaseSchema, tableName );
    }

    /**
     * Fetch the foreign keys for the database.
     *
     * @param statement The statement
     * @param databaseMetaData The database metadata
     * @param database The name of the database
     * @param databaseSchema The name of the database schema
     * @return A ResultSet object containing the keys
     * @throws SQLException Thrown when a database error occurs
     */
    protected ResultSet getForeignKeysResultSet(Statement statement, DatabaseMetaData databaseMetaData, String database, String databaseSchema, String tableName) throws SQLException {
        // getImportedKeys lists the keys of the given table that reference other tables, which is
        // why getForeignKeys files rows under FKTABLE_NAME.
        return databaseMetaData.getImportedKeys( database, databaseSchema, tableName );
    }

    /**
     * Returning null means no definitionSql triple and no view lineage; collectors that can read
     * view definitions override this.
     */
    protected String getViewSql(T config, String databaseName, BaseTableMetadata baseTableMetadata) {
        log.info( logMessageHandler.handleInfoMessage( CollectorExecutionMessageTypeEnum.Lineage, "Collector " + this.getClass().getName() + " does not support harvesting of lineage from views."));
        return null;
    }

    /**
     * Same contract as getViewSql, used only for views whose TABLE_TYPE is "MATERIALIZED VIEW".
     */
    protected String getMaterializedViewSql(T config, String databaseName, BaseTableMetadata baseTableMetadata) {
        log.info( logMessageHandler.handleInfoMessage( CollectorExecutionMessageTypeEnum.Lineage, "Collector " + this.getClass().getName() + " does not support harvesting of lineage from materialized views."));
        return null;
    }

    /**
     * The context is looked up by database type on each call; a null result is treated by the
     * lineage methods as "no SQL lineage support".
     */
    protected final JdbcCollectorContext getCollectorContext() {
        return JdbcCollectorContext.Factory.INSTANCE.getContextFor( getDatabaseType() );
    }

    /**
     * Returns an Agent node for a name, reusing an existing one when possible; an empty or null
     * name gives null.
     */
    protected final Resource getAgentResource(String agentName) {
        if ( org.apache.commons.lang3.StringUtils.isEmpty( agentName ) ) {
            return null;
        }

        // Candidates are objects of existing hasOwner statements whose localId equals the name, so
        // a node created here is found again only once some caller has linked it with hasOwner.
        Node ownerNodeExists = catalogModel.getGraph().find( Node.ANY, KosTerms.hasOwner.asNode(), Node.ANY ).mapWith( Triple::getObject ).toList().stream()
                .filter(ownerNode -> catalogModel.getGraph().find(ownerNode, KosTerms.localId.asNode(), NodeFactory.createLiteral( agentName ) ).hasNext())
                .findFirst().orElse( null );

        Resource agentResource;
        if (ownerNodeExists == null) {
            // A new Agent is a blank node with the name as both localId and title.
            agentResource = getCatalogModel().createResource();
            getCatalogModel().add( agentResource, RDF.type, KosTerms.Agent );
            addNullableStringLiteralToModel( agentResource, KosTerms.localId, agentName );
            addNullableStringLiteralToModel( agentResource, KosTerms.title, agentName );
        } else {
            agentResource = catalogModel.wrapAsResource( ownerNodeExists );
        }
        return agentResource;
    }

    /**
     * Catalogs a view as a base table of the view or materialized view type, records its
     * definition SQL when available, and harvests lineage from that SQL unless lineage is
     * disabled.
     */
    private Resource collectView(T config, String databaseName, Resource db, BaseTableMetadata baseTableMetadata, DatabaseAsset databaseAsset, CollectorEnvironmentContext environmentContext) {

        Resource viewType;
        String viewDefinitionSql;

        // Only the exact "MATERIALIZED VIEW" type string selects the materialized view type and
        // SQL hook; every other view type is treated as a plain view.
        if ( TYPE_MATERIALIZED_VIEW.equals( baseTableMetadata.getTableType() ) ) {
            viewType = KosTerms.DatabaseMaterializedView;
            viewDefinitionSql = getMaterializedViewSql(config, databaseName, baseTableMetadata);
        } else {
            viewType = KosTerms.DatabaseView;
            viewDefinitionSql = getViewSql(config, databaseName, baseTableMetadata);
        }

        Resource viewResource = collectBaseTable( config, db, baseTableMetadata, databaseAsset, viewType );

        collectExternalUrl( config, databaseName, baseTableMetadata, viewType, viewResource, environmentContext );

        // Without definition SQL there is nothing to parse, so no lineage is attempted.
        if ( viewDefinitionSql != null ) {

            addNullableStringLiteralToModel(viewResource, KosTerms.definitionSql, viewDefinitionSql);

            // Collect view lineage information.
            if (!config.isDisableLineage() ) {
                InstrumentationUtil.start( "calling collectViewLineage" );
                collectViewLineage(config, jdbcMintFactory.createMint( getCatalogModel(), config.getIriBase() ), databaseName, databaseAsset, baseTableMetadata, viewResource, viewDefinitionSql);
                InstrumentationUtil.end();
            }

        }
        
        return viewResource;
    }

    /**
     * Parses a view's definition SQL, resolves its select against the database, and writes table
     * and column lineage for the view; failures are reported against the view resource rather than
     * thrown.
     */
    protected void collectViewLineage(T config, JdbcIriMint mint, String databaseName, DatabaseAsset databaseAsset, BaseTableMetadata baseTableMetadata, Resource viewResource, String viewDefinitionSql) {

        JdbcCollectorContext collectorContext = getCollectorContext();

        // A null context means this database type has no SQL lineage support, handled by the info
        // message in the else branch.
        if ( collectorContext != null ) {

            logMessageHandler.handleCollectorStatusMessage("Harvesting intra-database view lineage for view " + baseTableMetadata.tableName + ".");

            TableLineageCatalogWriter tableLineageCatalogWriter = new TableLineageCatalogWriter(getCatalogModel(), mint);
            // The error handler records problems as status on the view resource and on the catalog
            // resource.
            ErrorHandler errorHandler = tableLineageCatalogWriter.getResourceStatusReportingErrorHandler( viewResource, getCatalogResource() );

            // Lineage resolution opens its own connection for the view, closed when the block
            // ends.
            try (Timer.Context ignored = timer( "collectViewLineage" );
                    ResilientConnection resilientConnection = connect( config, databaseName ) ) {

                resilientConnection.getConnection().getMetaData();

                // The access resolver and the resolution context are given connection suppliers
                // rather than a connection, so they open new connections as they need them.
                collectorContext.getAccessResolver().init( () -> connect( config, databaseName ), databaseAsset.getName() );

                SelectResolutionContext selectResolutionContext = SelectResolutionContext.builder()
                        .databaseLocation( databaseAsset.getLocation() )
                        .connectionProvider( () -> connect( config, databaseName ) )
                        .databaseName( databaseAsset.getName() )
                        .collectorContext( collectorContext )
                        .cacheContexts( true )
                        .build();

                selectResolutionContext.setErrorHandler( errorHandler );
                selectResolutionContext.setSchemaName( baseTableMetadata.parentTableSchemaName );
                selectResolutionContext.setLogMessageHandler(logMessageHandler);

                try {

                    InstrumentationUtil.start( "parsing view sql for view " + baseTableMetadata.tableName );
                    ParsedSelect parsedSelect = parseViewSql( viewDefinitionSql, new JSqlParser( errorHandler, logMessageHandler, collectorContext.getSqlPreprocessor( ) ) );
                    InstrumentationUtil.end();

                    InstrumentationUtil.start( "resolving select and writing lineage statements for view " + baseTableMetadata.tableName );
                    // Lineage is written only for a select that both parsed and resolved; a null
                    // parse or failed resolution writes nothing.
                    if (parsedSelect != null && parsedSelect.resolve( selectResolutionContext ) ) {

                        InstrumentationUtil.start( "calling writeLineageStatements" );
                        // The view name is passed twice, as the target table and as the name the
                        // writer uses for the view.
                        tableLineageCatalogWriter.writeLineageStatements( logMessageHandler, selectResolutionContext,
                                databaseAsset, baseTableMetadata.parentTableSchemaName,
                                baseTableMetadata.tableName, baseTableMetadata.tableName,
                                parsedSelect, collectorContext );
                        InstrumentationUtil.end();
                    }
                    InstrumentationUtil.end();

                } catch (Exception e) {
                    // Any exception from parsing, resolving or writing goes to the error handler,
                    // so one bad view does not stop the harvest.
                    errorHandler.handleError(logMessageHandler, "Unexpected exception encountered harvesting intra-database lineage information for view " + baseTableMetadata.tableName + ".", e);
                }
            } catch (SQLException e) {
                // Reached only if the view's own connection cannot be opened; it logs and returns.
                handleConnectionError( "Unable to catalog view lineage for " + baseTableMetadata.tableName + ".", e);
            }

        } else {
            logMessageHandler.handleInfoMessage( CollectorExecutionMessageTypeEnum.Lineage, "Skipping harvesting of intra-database view lineage for view " + baseTableMetadata.tableName + "; databases of type " + getDatabaseType() + " are not supported." );
        }
    }

    /**
     * Hook for collectors whose view definitions need a different parse entry point than a CREATE
     * VIEW statement.
     */
    protected ParsedSelect parseViewSql(String viewDefinitionSql, SqlParser sqlParser) {
        return sqlParser.parseCreateViewStatement( viewDefinitionSql );
    }

    /**
     * Default does nothing; subclasses attach an external URL to the table or view resource.
     */
    protected void collectExternalUrl(T config, String databaseName, BaseTableMetadata baseTableMetadata, Resource tableTypeResource, Resource tableResource, CollectorEnvironmentContext environmentContext) {}

    /**
     * Coins the table's IRI and record, types it, and links it under its schema, or under the
     * database when the schema is null; shared by tables and views.
     */
    private Resource collectBaseTable(T config, Resource db, BaseTableMetadata baseTableMetadata, DatabaseAsset databaseAsset, Resource tableTypeResource) {

        JdbcIriMint mint = jdbcMintFactory.createMint( catalogModel, config.getIriBase() );

        String parentTableSchemaName = baseTableMetadata.parentTableSchemaName;

        // Before we process the tables, create resources for the table, and also prepare to capture for later use all the associated columns, keys, etc.
        Resource tableRecordResource = mint.coinTableRecordUri( config.getCatalogName(), databaseAsset, parentTableSchemaName, baseTableMetadata.tableName );
        Resource tableResource = mint.coinTableUri( databaseAsset, parentTableSchemaName, baseTableMetadata.tableName );

        // The label is only for logging; unknown type resources are logged by IRI.
        String tableTypeLabel = tableTypeResource.getURI();
        if (tableTypeResource.equals( KosTerms.DatabaseView )) {
            tableTypeLabel = TYPE_VIEW.toLowerCase();
        } else if (tableTypeResource.equals( KosTerms.DatabaseMaterializedView )) {
            tableTypeLabel = TYPE_MATERIALIZED_VIEW.toLowerCase();
        } else if (tableTypeResource.equals( KosTerms.DatabaseTable )) {
            tableTypeLabel = TYPE_TABLE.toLowerCase();
        }
        log.info( logMessageHandler.handleCollectorStatusMessage( String.format("Cataloging %s %s in schema %s: %s", tableTypeLabel, baseTableMetadata.tableName, parentTableSchemaName, tableResource.getURI())));

        createCatalogRecord( tableRecordResource, tableResource );

        catalogModel.add( tableResource, RDF.type, tableTypeResource );

        addNullableStringLiteralToModel( tableResource, KosTerms.localId, baseTableMetadata.tableName );
        if ( baseTableMetadata.remarks != null && !baseTableMetadata.remarks.isEmpty() ) {
            catalogModel.add( tableResource, KosTerms.description, baseTableMetadata.remarks );
        }

        // A schema node is created for every table; adding the same statements again has no effect
        // on an RDF model, so repeated calls for one schema leave one set of triples.
        if (parentTableSchemaName != null) {
            Resource tableParentSchemaResource = createDatabaseSchemaResource( config, db, databaseAsset, parentTableSchemaName );
            catalogModel.add( tableParentSchemaResource, KosTerms.hasTable, tableResource );
        } else {
            // A null schema name links the table straight to the database.
            catalogModel.add( db, KosTerms.hasTable, tableResource );
        }

        return tableResource;
    }

    /**
     * Coins the schema IRI and links schema and database both ways; safe to call repeatedly for
     * the same name since identical statements are stored once.
     */
    private Resource createDatabaseSchemaResource(T config, Resource db, DatabaseAsset databaseAsset, String schemaName) {

        JdbcIriMint mint = jdbcMintFactory.createMint( catalogModel, config.getIriBase() );

        Resource databaseSchemaResource = mint.coinDbSchemaUri( databaseAsset, schemaName );

        catalogModel.add( databaseSchemaResource, RDF.type, KosTerms.DatabaseSchema );
        catalogModel.add( databaseSchemaResource, KosTerms.localId, schemaName );
        catalogModel.add( databaseSchemaResource, DCTerms.isPartOf, db );
        catalogModel.add( db, KosTerms.hasSchema, databaseSchemaResource );

        return databaseSchemaResource;
    }

    /**
     * Catalogs the schema's tables, then its views, and returns only the entries of searched
     * types; throws SQLException only when getMetaData fails.
     */
    private Map<String, BaseTableMetadata> collectTables(T config, String databaseName, ResilientConnection connection, DatabaseAsset databaseAsset, Resource db, String databaseSchema, CollectorEnvironmentContext environmentContext) throws SQLException {

        // Start with metadata from the connection object.
        final DatabaseMetaData databaseMetaData = connection.getConnection().getMetaData();

        // The map holds every TABLE_TYPE the driver returned; entries of other types are filtered
        // out below.
        Map<String, BaseTableMetadata> tableMap = buildBaseTableMetadataMap(config, databaseName, databaseMetaData, databaseSchema);

        Set<String> tableTypesToSearch = Arrays.stream( getTableTypesToSearch() ).collect( Collectors.toSet() );
        Set<String> viewTypesToSearch = Arrays.stream( getViewTypesToSearch() ).collect( Collectors.toSet() );

        // Tables are cataloged before views, and each entry gets its resource set in place.
        tableMap.entrySet().stream()
                .filter( entry -> tableTypesToSearch.contains(entry.getValue().tableType) )
                .forEach( entry -> {
                    Resource resource = collectTable(config, connection, db, entry.getValue(), databaseName, databaseAsset, environmentContext);
                    entry.getValue().setTableResource( resource );
                });

        // Collect data structures for views. Note the entry value is mutated
        tableMap.entrySet().stream()
                .filter( entry -> viewTypesToSearch.contains(entry.getValue().tableType) )
                .forEach( entry -> {
                    Resource resource = collectView(config, databaseName, db, entry.getValue(), databaseAsset, environmentContext);
                    entry.getValue().setTableResource( resource );
                });

        // The union of table and view types decides which entries the caller gets back.
        Set<String> filteredTypes = Stream.of( tableTypesToSearch, viewTypesToSearch ).flatMap( Set::stream ).collect( Collectors.toSet() );

        // keep only the tables and views of the searched types
        HashMap<String, BaseTableMetadata> ret = tableMap.entrySet().stream()
        .filter( entry -> filteredTypes.contains( entry.getValue().tableType ) )
        .collect( Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (x,y) -> y, HashMap::new ) );

        if ( !config.isDisableExtendedMetadata() ) {

            InstrumentationUtil.start( "harvesting extended table metadata" );
            // The extended hook receives the full tableMap, including types that were not
            // cataloged.
            collectExtendedTableMetadata(config, environmentContext, connection, databaseName, databaseSchema, tableMap);
            InstrumentationUtil.end();
        }

        return ret;
    }

    /**
     * Runs one getTables call with null name and type patterns for the schema; the schema argument
     * is a pattern in JDBC, so "_" and "%" in it act as wildcards.
     */
    protected Map<String, BaseTableMetadata> buildBaseTableMetadataMap(T config, String databaseName, DatabaseMetaData databaseMetaData, String databaseSchema) {

        Map<String, BaseTableMetadata> tableMap = new HashMap<>();

        try (Timer.Context ignored = timer( "buildBaseTableMetadataMap" );
                ResultSet tables = databaseMetaData.getTables(getMetadataDatabasePatternValue( databaseName ), databaseSchema, null, null) ) {

            while (tables.next()) {

                BaseTableMetadata baseTableMetadata = BaseTableMetadata.builder()
                        .tableName( getMetadataResultSetString( tables, "TABLE_NAME" ) )
                        .parentTableSchemaName( getMetadataResultSetString( tables, getMetadataTableSchemParamName() ) )
                        .remarks( getMetadataResultSetString( tables, "REMARKS" ) )
                        .tableType( getMetadataResultSetString( tables, "TABLE_TYPE" ) )
                        .databaseName( databaseName )
                        .build();

                // Entries are keyed by TABLE_NAME alone, so a later row with the same name
                // replaces an earlier one.
                tableMap.put(baseTableMetadata.tableName, baseTableMetadata);
            }

        } catch (SQLException e) {
            // On failure the map holds the rows read so far, possibly none, and the schema goes on
            // with those.
            log.warn(logMessageHandler.handleErrorMessage( "An error occurred while harvesting table metadata for schema " + databaseSchema + ".", e), e);
        }
        return tableMap;
    }

    /**
     * Result set label for the schema column, read by column, table and schema listings;
     * overridden where a driver reports it under another label.
     */
    protected String getMetadataTableSchemParamName() {
        return "TABLE_SCHEM";
    }

    protected void collectExtendedTableMetadata(T config, CollectorEnvironmentContext context, ResilientConnection connection, String databaseName, String databaseSchema, Map<String, BaseTableMetadata> tableMap ) {
    }

    protected void collectExtendedColumnMetadata(T config, CollectorEnvironmentContext context, ResilientConnection connection, String databaseName, String databaseSchema, Map<String, BaseTableMetadata> tableMap, Map<String, List<ColumnMetadata>> columnMap ) {
    }

    private void collectTriggers(T config, DatabaseAsset databaseAsset, String databaseSchema, ResilientConnection connection) {
        if ( !config.isDisableExtendedMetadata() ) {
            // Triggers, user-defined types and synonyms are only gathered when extended metadata
            // is enabled; there is no basic level for them.
            JdbcIriMint mint = jdbcMintFactory.createMint( catalogModel, config.getIriBase() );
            collectExtendedTriggerMetadata(config, databaseAsset, databaseSchema, mint, connection);
        }
    }

    private void collectUserDefinedTypes(T config, DatabaseAsset databaseAsset, String databaseSchema, ResilientConnection connection) {
        if ( !config.isDisableExtendedMetadata() ) {
            JdbcIriMint mint = jdbcMintFactory.createMint( catalogModel, config.getIriBase() );
            collectExtendedUserDefinedTypeMetadata(config, databaseAsset, databaseSchema, mint, connection);
        }
    }

    private void collectSynonyms(T config, DatabaseAsset databaseAsset, String databaseSchema, ResilientConnection connection) {
        if ( !config.isDisableExtendedMetadata() ) {
            collectExtendedSynonymMetadata(config, databaseAsset, databaseSchema, connection);
        }
    }

    /**
     * Catalogs the schema's functions, then passes the full fetched list to the extended hook when
     * extended metadata is enabled.
     */
    private void collectFunctions(T config, DatabaseAsset databaseAsset, String databaseSchema, ResilientConnection connection) {

        InstrumentationUtil.start( "collect functions" );

        JdbcIriMint mint = jdbcMintFactory.createMint( catalogModel, config.getIriBase() );

        // The returned list is the unfiltered fetch, so functions excluded by the filter still
        // reach the extended hook, with a null resource.
        List<DatabaseProcedure> procedures = collectBasicFunctionMetadata( config, databaseAsset, databaseSchema, mint, connection );

        if ( !config.isDisableExtendedMetadata() ) {
            InstrumentationUtil.start( "extended function metadata" );
            collectExtendedFunctionMetadata(config, databaseAsset, databaseSchema, mint, connection, procedures);
            InstrumentationUtil.end();
        }

        InstrumentationUtil.end();
    }

    /**
     * Collects the labels of the result set's columns, numbered from 1, so callers can test for
     * optional columns before reading them.
     */
    private Set<String> getColumnNamesInResultSet(ResultSet rs) throws SQLException {

        Set<String> columnNames = new HashSet<>();
        ResultSetMetaData rsmd = rs.getMetaData();
        int colCount = rsmd.getColumnCount();
        for (int i = 1; i <= colCount; i++) {
            columnNames.add(rsmd.getColumnName(i));
        }

        return columnNames;
    }

    /**
     * Catalogs each fetched function that passes the filter and returns the whole fetched list, or
     * an empty list when fetching failed.
     */
    private List<DatabaseProcedure> collectBasicFunctionMetadata( T config, DatabaseAsset databaseAsset, String databaseSchema, JdbcIriMint mint, ResilientConnection connection ) {

        log.info( logMessageHandler.handleCollectorStatusMessage( "Harvesting functions from schema " + databaseSchema ) );

        List<DatabaseProcedure> ret = Collections.emptyList();

        try {

            DatabaseMetaData databaseMetaData = connection.getConnection().getMetaData();
            // The filter is obtained before fetching; if building it throws SQLException, the
            // outer catch reports a connection error and no function is cataloged.
            DatabaseObjectFilter filter = getFunctionFilter(connection, databaseSchema);

            try {

                ret = fetchFunctions(databaseAsset, databaseSchema, databaseMetaData);
                ret.stream().filter( f -> filter.includeObject( databaseSchema, f.getName() ) ).forEach(f -> {

                    String functionName = f.getName();
                    log.info( logMessageHandler.handleCollectorStatusMessage( "Harvesting metadata for function " + functionName ) );

                    // Record the metaData.
                    Resource schemaResource = mint.coinDbSchemaUri( databaseAsset, databaseSchema );

                    // An empty specific name falls back to the plain name, so IRIs and localId
                    // always have a value; distinct specific names keep overloads with one name
                    // apart.
                    String specificName = f.getSpecificName();
                    if (StringUtils.isEmpty(specificName)) {
                        specificName = functionName;
                    }

                    Resource functionRecordResource = mint.coinFunctionRecordUri( config.getCatalogName(), databaseAsset, databaseSchema, specificName );
                    Resource functionResource = mint.coinFunctionUri( databaseAsset, databaseSchema, specificName );

                    // Setting the resource lets the extended hook attach more metadata to the same
                    // node.
                    f.setResource(functionResource);

                    // Catalog the function.
                    createCatalogRecord(functionRecordResource, functionResource);

                    catalogModel.add(functionResource, RDF.type, getFunctionTypeResource());
                    catalogModel.add(schemaResource, KosTerms.hasFunction, functionResource);
                    catalogModel.add( functionResource, KosTerms.localId, specificName );
                    catalogModel.add( functionResource, KosTerms.title, functionName );
                    // The default fetchFunctions always sets a type (0 when the column is absent),
                    // so null only comes from an override.
                    if ( f.getType() != null ) {
                        // getFunctionTypeResource(int) needs a DatabaseFunctionType constant with
                        // this code; with none it throws IndexOutOfBoundsException.
                        Resource functionTypeResource = getFunctionTypeResource( f.getType() );
                        catalogModel.add( functionResource, KosTerms.hasFunctionType, functionTypeResource );
                    } else {
                        log.info( logMessageHandler.handleInfoMessage( "The metadata record for function " + functionName + " does not contain FUNCTION_TYPE, so no kos:hasFunctionType triple will be written to the catalog graph.") );
                    }
                    addNullableStringLiteralToModel( functionResource, KosTerms.description, f.getRemarks() );
                });

            } catch (SQLException se) {
                log.warn(logMessageHandler.handleErrorMessage("An error occurred while fetching functions metadata.", se), se);
            }

        } catch (SQLException e) {
            handleConnectionError( "Unable to catalog functions metadata.", e);
        }

        return ret;
    }

    /**
     * Catalogs stored procedures, then passes the full fetched list to the extended hook when
     * extended metadata is enabled.
     */
    private void collectStoredProcedures(T config, DatabaseAsset databaseAsset, String databaseSchema, ResilientConnection connection) {

        InstrumentationUtil.start( "collect stored procedures" );

        JdbcIriMint mint = jdbcMintFactory.createMint( catalogModel, config.getIriBase() );

        List<DatabaseProcedure> procedures = collectBasicStoredProcedureMetadata( config, databaseAsset, databaseSchema, mint, connection );

        if ( !config.isDisableExtendedMetadata() ) {
            InstrumentationUtil.start( "extended stored procedure metadata" );
            collectExtendedStoredProcedureMetadata(config, databaseAsset, databaseSchema, mint, connection, procedures);
            InstrumentationUtil.end();
        }

        InstrumentationUtil.end();
    }

    /**
     * Same flow as collectBasicFunctionMetadata, but with stored procedure IRIs, types and filter.
     */
    private List<DatabaseProcedure> collectBasicStoredProcedureMetadata( T config, DatabaseAsset databaseAsset, String databaseSchema, JdbcIriMint mint, ResilientConnection connection ) {

        log.info( logMessageHandler.handleCollectorStatusMessage( "Harvesting stored procedures from schema " + databaseSchema ) );

        List<DatabaseProcedure> ret = Collections.emptyList();

        try {

            DatabaseMetaData databaseMetaData = connection.getConnection().getMetaData();
            // If building the filter throws SQLException, no procedure is cataloged and a
            // connection error is logged.
            DatabaseObjectFilter filter = getStoredProcedureFilter(connection, databaseSchema);

            try {

                ret = fetchStoredProcedures(databaseAsset, databaseSchema, databaseMetaData);
                ret.stream().filter( sp -> filter.includeObject( databaseSchema, sp.getName() ) ).forEach(sp -> {

                    String storedProcedureName = sp.getName();
                    log.info( logMessageHandler.handleCollectorStatusMessage( "Harvesting metadata for stored procedure " + storedProcedureName ) );

                    // Record the metadata.
                    Resource schemaResource = mint.coinDbSchemaUri( databaseAsset, databaseSchema );

                    String specificName = sp.getSpecificName();
                    if ( StringUtils.isEmpty( specificName ) ) {
                        specificName = storedProcedureName;
                    }

                    // IRIs come from the specific name, falling back to the plain name, so
                    // overloaded procedures get separate resources.
                    Resource storedProcedureRecordResource = mint.coinStoredProcedureRecordUri( config.getCatalogName(), databaseAsset, databaseSchema, specificName );
                    Resource storedProcedureResource = mint.coinStoredProcedureUri( databaseAsset, databaseSchema, specificName );

                    // Catalog the procedure.
                    createCatalogRecord(storedProcedureRecordResource, storedProcedureResource);

                    sp.setResource( storedProcedureResource );

                    catalogModel.add( storedProcedureResource, RDF.type, getStoredProcedureTypeResource() );
                    catalogModel.add( schemaResource, KosTerms.hasStoredProcedure, storedProcedureResource );
                    catalogModel.add( storedProcedureResource, KosTerms.localId, specificName );
                    catalogModel.add( storedProcedureResource, KosTerms.title, storedProcedureName );
                    // The PROCEDURE_TYPE code must match a DatabaseStoredProcedureType constant,
                    // or getStoredProcedureTypeResource(int) throws IndexOutOfBoundsException.
                    catalogModel.add( storedProcedureResource, KosTerms.hasStoredProcedureType, getStoredProcedureTypeResource(sp.getType() ) );
                    addNullableStringLiteralToModel( storedProcedureResource, KosTerms.description, sp.getRemarks() );

                });

            } catch (SQLException ex) {
                // A failed fetch is logged as a warning, and the returned list stays empty.
                log.warn(logMessageHandler.handleWarningMessage( CollectorExecutionMessageTypeEnum.Other, "An error occurred while fetching stored procedure metadata for database schema " + databaseSchema, "See the log for more information.", ex));
            }

        } catch (SQLException se) {
            handleConnectionError( "Unable to catalog stored procedures.", se);
        }

        return ret;
    }

    @Getter
    @SuperBuilder
    @EqualsAndHashCode
    @ToString
    public static class DatabaseProcedure {
        private final String name;
        private final String specificName;
        private final String remarks;
        private final Short type;
        private Resource resource;
        public void setResource(Resource resource) {
            this.resource = resource;
        }
    }

    /**
     * Decides which functions and stored procedures are cataloged; the default filters accept
     * everything, and QueryBasedDatabaseObjectFilter accepts only pairs returned by a query.
     */
    public interface DatabaseObjectFilter {
        /**
         * Called to determine if a database object should be included in the output, including resolving lineage to it.
         * @param schemaName le name of the database schema containing the object
         * @param objectName the name of the database object
         * @return true if the object should be included, false otherwise; filtered database objects will NOT be included in the output, and lineage to them will NOT be resolved
         */
        boolean includeObject(String schemaName, String objectName);
    }

    /**
     * Fetch a list of stored procedures using the JDBC API. If a collector can fetch stored procedures from the database in a more efficient way than
     * using the API, it should override this method to do that.
     * @param databaseAsset Information about the database
     * @param databaseSchema Information about the schema
     * @param databaseMetaData Metadata about the database as provided by the JDBC API
     * @return List of extended database stored procedure metadata
     */
    protected List<DatabaseProcedure> fetchStoredProcedures(DatabaseAsset databaseAsset, String databaseSchema, DatabaseMetaData databaseMetaData) throws SQLException {

        List<DatabaseProcedure> ret = new ArrayList<>();

        try (Timer.Context ignored = timer( "fetchStoredProcedures" );
                ResultSet rs = databaseMetaData.getProcedures( getMetadataDatabasePatternValue( databaseAsset.getName() ), databaseSchema, null ) ) {

            // Labels are uppercased before the test, since drivers differ in the case of result
            // set labels.
            Set<String> columnNames = getColumnNamesInResultSet(rs).stream().map(String::toUpperCase).collect(Collectors.toSet());

            while (rs.next()) {

                String storedProcedureName = rs.getString("PROCEDURE_NAME");
                // A ";" suffix is cut off: "calc_totals;1" becomes "calc_totals"; a ";" at
                // position 0 leaves the name unchanged.
                if (storedProcedureName.indexOf(";") > 0) {
                    storedProcedureName = storedProcedureName.substring(0, storedProcedureName.indexOf(";"));
                }

                String specificName = storedProcedureName;
                // SPECIFIC_NAME is optional in some drivers' results, so it is read only when
                // present; otherwise it equals the name.
                if ( columnNames.contains( "SPECIFIC_NAME" ) ) {
                    specificName = rs.getString("SPECIFIC_NAME");
                }

                // getShort returns 0 for a null PROCEDURE_TYPE.
                ret.add(DatabaseProcedure.builder()
                        .name( storedProcedureName )
                        .specificName( specificName )
                        .type(rs.getShort("PROCEDURE_TYPE"))
                        .remarks( rs.getString("REMARKS") )
                        .build()
                );
            }
        }

        // Callers get a read-only view of the list.
        return Collections.unmodifiableList( ret );
    }

    /**
     * Fetch a list of functions using the JDBC API. If a collector can fetch functions from the database in a more efficient way than
     * using the API, it should override this method to do that.
     * @param databaseAsset Information about the database
     * @param databaseSchema Information about the schema
     * @param databaseMetaData Metadata about the database as provided by the JDBC API
     * @return List of extended database function metadata
     */
    protected List<DatabaseProcedure> fetchFunctions(DatabaseAsset databaseAsset, String databaseSchema, DatabaseMetaData databaseMetaData) throws SQLException {

        List<DatabaseProcedure> ret = new ArrayList<>();

        try (Timer.Context ignored = timer( "fetchFunctions" );
                ResultSet rs = databaseMetaData.getFunctions( getMetadataDatabasePatternValue( databaseAsset.getName() ), databaseSchema, null ) ) {

            Set<String> columnNames = getColumnNamesInResultSet(rs).stream().map(String::toUpperCase).collect(Collectors.toSet());

            while (rs.next()) {

                // The same ";" suffix trimming as for stored procedures applies to function names.
                String functionName = rs.getString("FUNCTION_NAME");
                if (functionName.indexOf(";") > 0) {
                    functionName = functionName.substring(0, functionName.indexOf(";"));
                }

                String specificName = functionName;
                if ( columnNames.contains( "SPECIFIC_NAME" ) ) {
                    specificName = rs.getString("SPECIFIC_NAME");
                }

                // default to 0 (unknown type) rather than null when the result set has no FUNCTION_TYPE column
                short functionType = 0;
                // FUNCTION_TYPE is read only when present; getShort also gives 0 for SQL NULL.
                if ( columnNames.contains( "FUNCTION_TYPE" ) ) {
                    functionType = rs.getShort( "FUNCTION_TYPE" );
                }

                ret.add(DatabaseProcedure.builder()
                        .name( functionName )
                        .specificName( specificName )
                        .type(functionType)
                        .remarks( rs.getString("REMARKS") )
                        .build()
                );
            }
        }

        return Collections.unmodifiableList( ret );
    }

    /**
     * Overridden by collectors that catalog stored procedures under a more specific type.
     */
    protected Resource getStoredProcedureTypeResource() {
        return KosTerms.DatabaseStoredProcedure;
    }

    protected Resource getFunctionTypeResource() {
        return KosTerms.DatabaseFunction;
    }

    /**
     * The default accepts every procedure; subclasses may return a query-based filter built from
     * the connection.
     */
    protected DatabaseObjectFilter getStoredProcedureFilter(ResilientConnection connection, String databaseSchema) throws SQLException {
        // default is to filter nothing
        return (schema, procedure) -> true;
    }

    protected DatabaseObjectFilter getFunctionFilter(ResilientConnection connection, String databaseSchema) throws SQLException {
        // default is to filter nothing
        return (schema, function) -> true;
    }

    /**
     * Accepts exactly the schema and object name pairs it was built with.
     */
    public record QueryBasedDatabaseObjectFilter(Set<QueryBasedDatabaseObjectFilter.IncludedObject> includedObjects) implements DatabaseObjectFilter {

        record IncludedObject( String schemaName, String objectName ) {
        }

        @Override
        public boolean includeObject(String schemaName, String objectName) {
            // Record equality makes this an exact, case-sensitive match on both names; a null
            // schema only matches a stored null schema.
            return includedObjects.contains( new IncludedObject( schemaName, objectName ) );
        }
    }

    /**
     * The query must return columns labelled schema_name and object_name; each row adds one
     * allowed pair, and duplicates collapse in the set.
     */
    protected QueryBasedDatabaseObjectFilter newQueryBasedFilter(ResilientConnection connection, String query) throws SQLException {

        Set<QueryBasedDatabaseObjectFilter.IncludedObject> includedObjects = new HashSet<>();
        try ( Statement s = connection.getConnection().createStatement(); ResultSet rs = s.executeQuery( query )) {
            while (rs.next()) {
                includedObjects.add( new QueryBasedDatabaseObjectFilter.IncludedObject( rs.getString("schema_name"), rs.getString("object_name") ) );
            }
        }

        return new QueryBasedDatabaseObjectFilter( includedObjects );
    }

    /**
     * Function lineage uses the same routine parsing as stored procedures, with a writer for
     * functions.
     */
    protected final void collectFunctionLineage(T config, DatabaseAsset databaseAsset, String databaseSchema, String procedureDefinitionSql, String functionName, String functionSpecificName, Resource functionResource, JdbcIriMint mint) {
        collectDatabaseRoutineLineage(config, databaseAsset, databaseSchema, procedureDefinitionSql, functionName, functionSpecificName, functionResource, new FunctionLineageCatalogWriter(getCatalogModel(), mint));
    }

    /**
     * Stored procedure lineage uses the shared routine parsing with a writer for stored
     * procedures.
     */
    protected final void collectStoredProcedureLineage(T config, DatabaseAsset databaseAsset, String databaseSchema, String procedureDefinitionSql, String storedProcedureName, String storedProcedureSpecificName, Resource storedProcedureResource, JdbcIriMint mint) {
        collectDatabaseRoutineLineage(config, databaseAsset, databaseSchema, procedureDefinitionSql, storedProcedureName, storedProcedureSpecificName, storedProcedureResource, new StoredProcedureLineageCatalogWriter(getCatalogModel(), mint));
    }

    /**
     * Splits a routine body into SELECT, INSERT and UPDATE statements and writes lineage for each
     * kind in that order, reporting errors against the routine resource.
     */
    private void collectDatabaseRoutineLineage(T config, DatabaseAsset databaseAsset, String databaseSchema, String procedureDefinitionSql, String routineName, String routineSpecificName, Resource routineResource, AbstractDatabaseRoutineLineageCatalogWriter lineageCatalogWriter) {

        JdbcCollectorContext collectorContext = getCollectorContext();

        if ( collectorContext != null ) {

            log.info( logMessageHandler.handleCollectorStatusMessage( "Harvesting lineage for stored procedure/function: " + routineName ) );

            ErrorHandler errorHandler = lineageCatalogWriter.getResourceStatusReportingErrorHandler( routineResource, getCatalogResource() );

            try {

                // The resolver receives a connection supplier, not a connection, and opens
                // connections as it needs them.
                collectorContext.getAccessResolver().init( () -> connect( config, databaseAsset.getName() ), databaseAsset.getName() );

                SelectResolutionContext selectResolutionContext = SelectResolutionContext.builder()
                        .databaseLocation( databaseAsset.getLocation() )
                        .connectionProvider( () -> connect( config, databaseAsset.getName() ) )
                        .databaseName( databaseAsset.getName() )
                        .collectorContext( collectorContext )
                        .cacheContexts( true )
                        .build();

                selectResolutionContext.setErrorHandler( errorHandler );
                selectResolutionContext.setSchemaName( databaseSchema );
                selectResolutionContext.setLogMessageHandler(logMessageHandler);

                try {

                    // The map always holds the three statement kinds, each list possibly empty.
                    Map<String, List<String>> extractedProcedureDefinitionSqlList = extractDatabaseRoutineStatements(procedureDefinitionSql);

                    if ( !extractedProcedureDefinitionSqlList.isEmpty() ) {
                        // Collect SELECT lineage of stored procedures
                        writeLineageDatabaseRoutineSelect(collectorContext, extractedProcedureDefinitionSqlList, databaseAsset, databaseSchema, routineName, routineSpecificName, errorHandler, lineageCatalogWriter, selectResolutionContext);

                        // Collect INSTERT INTO lineage of stored procedures
                        writeLineageDatabaseRoutineInsert(collectorContext, extractedProcedureDefinitionSqlList, databaseAsset, databaseSchema, routineName, routineSpecificName, routineResource, errorHandler, lineageCatalogWriter, selectResolutionContext);

                        // Collect UPDATE lineage of stored procedures
                        writeLineageDatabaseRoutineUpdate( collectorContext, extractedProcedureDefinitionSqlList, databaseAsset, databaseSchema, routineName, routineResource, errorHandler, lineageCatalogWriter, selectResolutionContext );
                    }

                } catch (Exception e) {
                    // Parse, resolve or write errors in any statement end lineage for this routine
                    // with a logged lineage error; statements already written stay in the model.
                    log.warn(logMessageHandler.handleErrorMessage( CollectorExecutionMessageTypeEnum.Lineage, "An error occurred while harvesting lineage for stored procedure/function " + routineName + ".", "See the log for more information.", e));
                }

            } catch (SQLException ex) {
                // SQLException from setting up the resolver is reported as a connection error for
                // this routine.
                handleConnectionError( "Unable to catalog stored procedure/function " + routineName + ".", ex );
            }

        } else {
            logMessageHandler.handleInfoMessage( CollectorExecutionMessageTypeEnum.Lineage, "Skipping harvesting of lineage for stored procedure/function: " + routineName + "; databases of type " + getDatabaseType() + " are not supported." );
        }
    }

    /**
     * Pre-processes the body, takes the text between BEGIN and END and sorts its ";"-separated
     * parts by leading keyword; parts of any other kind are dropped.
     */
    private Map<String, List<String>> extractDatabaseRoutineStatements( String sql ) {

        Map<String, List<String>> extractedProcedureStatements = new HashMap<>();
        List<String> selectStatements = new ArrayList<>();
        List<String> insertStatements = new ArrayList<>();
        List<String> updateStatements = new ArrayList<>();

        String preProcessedSql = new PreProcessor().preProcessDatabaseRoutines(sql);
        // The greedy group runs from the first BEGIN to the last END, so nested blocks stay in one
        // match: "BEGIN SELECT a FROM t; INSERT INTO u SELECT * FROM t; END" yields one SELECT and
        // one INSERT. A body without BEGIN yields three empty lists.
        Pattern p = Pattern.compile( "BEGIN(.*)END", REGEX_FLAGS );
        Matcher matcher = p.matcher(preProcessedSql);

        while ( matcher.find() ) {

            if ( matcher.group(1) != null ) {

                // Parts keep their leading whitespace; trimming and uppercasing are used only for
                // the keyword test.
                String[] strings = matcher.group(1).split(";");

                for (String str : strings) {
                    if ( str.trim().toUpperCase().startsWith( SELECT ) ) {
                        selectStatements.add(str);
                    } else if ( str.trim().toUpperCase().startsWith( INSERT ) ) {
                        insertStatements.add(str);
                    } else if ( str.trim().toUpperCase().startsWith( UPDATE ) ) {
                        updateStatements.add(str);
                    }
                }
            }
        }

        // All three keys are always present, which the writeLineageDatabaseRoutine methods rely on
        // when they call get.
        extractedProcedureStatements.put(SELECT, selectStatements);
        extractedProcedureStatements.put(INSERT, insertStatements);
        extractedProcedureStatements.put(UPDATE, updateStatements);

        return extractedProcedureStatements;
    }

    /**
     * Each SELECT is parsed on its own; only those that parse and resolve write lineage.
     */
    private void writeLineageDatabaseRoutineSelect(JdbcCollectorContext collectorContext, Map<String, List<String>> extractedProcedureDefinitionSqlList, DatabaseAsset databaseAsset, String databaseSchema, String routineName, String routineSpecificName, ErrorHandler errorHandler, AbstractDatabaseRoutineLineageCatalogWriter procedureLineageCatalogWriter, SelectResolutionContext selectResolutionContext) throws Exception {

        for (String extractedProcedureDefinitionSql : extractedProcedureDefinitionSqlList.get(SELECT)) {

            ParsedSelect parsedSelect = new JSqlParser( errorHandler, logMessageHandler, collectorContext.getSqlPreprocessor( ) ).parseSelectStatement( extractedProcedureDefinitionSql );
            if (parsedSelect != null && parsedSelect.resolve( selectResolutionContext ) ) {
                procedureLineageCatalogWriter.writeLineageStatements( logMessageHandler, selectResolutionContext, databaseAsset, databaseSchema, routineName, routineSpecificName, parsedSelect, getCollectorContext() );
            }
        }
    }

    /**
     * An INSERT with a SELECT writes select lineage first, then insert lineage; an INSERT without
     * a resolvable SELECT still writes insert lineage.
     */
    private void writeLineageDatabaseRoutineInsert(JdbcCollectorContext collectorContext, Map<String, List<String>> extractedProcedureDefinitionSqlList, DatabaseAsset databaseAsset, String databaseSchema, String routineName, String routineSpecificName, Resource routineResource, ErrorHandler errorHandler, AbstractDatabaseRoutineLineageCatalogWriter procedureLineageCatalogWriter, SelectResolutionContext selectResolutionContext) throws Exception {

        for (String extractedProcedureDefinitionSql : extractedProcedureDefinitionSqlList.get(INSERT)) {

            ParsedInsertUpdate parsedInsertUpdate = new JSqlParser( errorHandler, logMessageHandler,collectorContext.getSqlPreprocessor( ) ).parseInsertStatements( extractedProcedureDefinitionSql );

            if (parsedInsertUpdate != null) {

                ParsedSelect parsedSelect = parsedInsertUpdate.getParsedSelect();

                // If a select is present, should be collect lineage for.
                if (parsedSelect != null && parsedSelect.resolve( selectResolutionContext ) ) {
                    procedureLineageCatalogWriter.writeLineageStatements( logMessageHandler, selectResolutionContext, databaseAsset, databaseSchema, routineName, routineSpecificName, parsedSelect, getCollectorContext() );
                }

                // Collect insert lineage of stored procedures
                procedureLineageCatalogWriter.writeLineageInsertStatements( logMessageHandler, selectResolutionContext, databaseAsset, databaseSchema, routineName, routineResource, parsedInsertUpdate, getCollectorContext() );
            }
        }
    }

    /**
     * Subselects inside each UPDATE are resolved before update lineage is written.
     */
    private void writeLineageDatabaseRoutineUpdate( JdbcCollectorContext collectorContext, Map<String,List<String>> extractedProcedureDefinitionSqlList, DatabaseAsset databaseAsset, String databaseSchema, String routineName, Resource routineResource, ErrorHandler errorHandler, AbstractDatabaseRoutineLineageCatalogWriter procedureLineageCatalogWriter, SelectResolutionContext selectResolutionContext ) {

        for (String extractedProcedureDefinitionSql : extractedProcedureDefinitionSqlList.get(UPDATE) ) {

            ParsedInsertUpdate parsedInsertUpdate = new JSqlParser( errorHandler, logMessageHandler,collectorContext.getSqlPreprocessor( ) ).parseUpdateStatements( extractedProcedureDefinitionSql );
            if ( parsedInsertUpdate != null ) {

                parsedInsertUpdate.resolveUpdateSubselects( collectorContext, selectResolutionContext );
                
                // Collect update lineage of stored procedures
                procedureLineageCatalogWriter.writeLineageUpdateStatements( logMessageHandler, selectResolutionContext, databaseAsset, databaseSchema, routineName, routineResource, parsedInsertUpdate, getCollectorContext() );
            }
        }
    }

    /**
     * Harvests one schema in a fixed order: schema node, tables and views, columns, statistics,
     * extended schema metadata, functions, dependency lineage, stored procedures, triggers, types,
     * synonyms, then the post hook.
     */
    private void collectDatabaseSchema(T config, JdbcIriMint mint, ResilientConnection connection, String databaseName, DatabaseAsset databaseAsset, Resource db, String databaseSchema, CollectorEnvironmentContext environmentContext ) {

        // The schema node and its catalog record are written first, so the schema exists even when
        // its tables cannot be read.
        Resource schemaResource = createDatabaseSchemaResource(config, db, databaseAsset, databaseSchema);
        Resource schemaResourceRecord = mint.coinDbSchemaRecordIri( config.getCatalogName(), databaseAsset, databaseSchema );
        createCatalogRecord( schemaResourceRecord, schemaResource );

        // Stays null when collectTables throws, which is what suppresses postStandardSchemaConvert
        // at the end.
        Map<String, List<ColumnMetadata>> columnMap = null;

        try {

            // Collect tables first, since we'll need a lot of data later for lineage
            Map<String, BaseTableMetadata> tableMap = collectTables(config, databaseName, connection, databaseAsset, db, databaseSchema, environmentContext);
            // Columns follow tables because collectColumns only catalogs columns of tables in the
            // returned map.
            columnMap = collectColumns( config, databaseName, connection, databaseAsset, databaseSchema, tableMap, environmentContext );

            if ( config.isEnableColumnStatistics() ) {
                if (isStatisticsImplemented()) {
                    InstrumentationUtil.start( "harvesting statistics" );
                    // Aggregation must run before the scan: its row counts choose each table's
                    // sample percentage, and tables without a count are not scanned.
                    Map<BaseTableMetadata, Long> rowCountMap = collectStatisticsViaAggregation( config, connection, databaseName, databaseAsset, databaseSchema, tableMap, columnMap );
                    collectStatisticsViaScan( config, connection, databaseName, databaseAsset, databaseSchema, tableMap, columnMap, rowCountMap );
                    InstrumentationUtil.end();
                } else {
                    log.info(logMessageHandler.handleInfoMessage("Column Statistics is not available for this collector."));
                }
            }

        } catch (SQLException e) {
            // A failure here only skips tables, columns and statistics; functions, procedures and
            // the other steps below still run.
            handleConnectionError( "Unable to catalog database tables and columns.", e);
        }

        if (!config.isDisableExtendedMetadata()) {

            InstrumentationUtil.start( "harvesting extended schema metadata" );
            collectExtendedSchemaMetadata(schemaResource, databaseAsset, databaseSchema, environmentContext, connection);
            InstrumentationUtil.end();
        }

        collectFunctions( config, databaseAsset, databaseSchema, connection );

        // Collect schema dependencies.
        if (!config.isDisableLineage()) {
            // Dependency lineage runs before stored procedures; the default hook does nothing.
            collectDependenciesLineage(databaseAsset, databaseSchema, mint, connection);
        }

        // Collect stored procedures metadata.
        collectStoredProcedures(config, databaseAsset, databaseSchema, connection);

        // Collect trigger metadata.
        collectTriggers(config, databaseAsset, databaseSchema, connection);

        // Collect user-defined type metadata.
        collectUserDefinedTypes(config, databaseAsset, databaseSchema, connection);

        // Collect synonym metadata.
        collectSynonyms(config, databaseAsset, databaseSchema, connection);

        // Hook for post-schema processing.
        if ( columnMap != null ) {
        	// Runs only when columns were collected, and hands the column map, with resources set,
        	// to the subclass.
        	postStandardSchemaConvert(config, mint, connection, databaseAsset, databaseSchema, columnMap);
        }
    }

    protected void postStandardSchemaConvert(T config, JdbcIriMint mint, ResilientConnection connection, DatabaseAsset databaseAsset, String schemaName, Map<String, List<ColumnMetadata>> columnMap) {}

    /**
     * Configured schemas win; without any, the list from extractSchemaName is used, which may hold
     * a null when the driver reports no current schema.
     */
    protected List<String> getMetadataSchemaPatternValue( JdbcConfig config, List<String> connectionSchemaName ) {
        return (config.getSchema() == null || config.getSchema().isEmpty() ) ? connectionSchemaName : config.getSchema();
    }

    /**
     * Writes connection details on the DatabaseConnectionInfo node; each is skipped when null, and
     * the port is only written when a host is set.
     */
    protected void addDatabaseInfoToGraph(Resource databaseConnectionResource, T config, String databaseName) {

        if (databaseName != null) {
            catalogModel.add(databaseConnectionResource, KosTerms.databaseName, databaseName);
        }
        if (config.getEnvironment() != null) {
            catalogModel.add(databaseConnectionResource, KosTerms.databaseEnvironment, config.getEnvironment());
        }
        if (config.getHost() != null) {
            catalogModel.add(databaseConnectionResource, KosTerms.databaseServer, config.getHost());
            // A missing configured port falls back to the database type's default port, written as
            // a typed literal.
            catalogModel.add(databaseConnectionResource, KosTerms.databasePort, ResourceFactory.createTypedLiteral(((config.getPort() != null) ? config.getPort() : getDefaultPort() ) ) );
        }
    }

    /**
     * Default is empty; overrides add database-level metadata to the database resource.
     */
    protected void collectExtendedDatabaseMetadata(Resource databaseResource, DatabaseAsset databaseAsset, CollectorEnvironmentContext context, ResilientConnection connection ) {}

    protected void collectExtendedSchemaMetadata(Resource schemaResource, DatabaseAsset databaseAsset, String databaseSchema, CollectorEnvironmentContext context, ResilientConnection connection ) {
    }

    protected void collectExtendedFunctionMetadata( T config, DatabaseAsset databaseAsset, String databaseSchema, JdbcIriMint mint, ResilientConnection connection, List<DatabaseProcedure> procedures ) {
    }

    protected void collectDependenciesLineage( DatabaseAsset databaseAsset, String databaseSchema, JdbcIriMint mint, ResilientConnection connection ) {
    }

    /**
     * Logs once per schema that extended stored procedure metadata is not supported; overrides
     * replace both the log and the work.
     */
    protected void collectExtendedStoredProcedureMetadata( T config, DatabaseAsset databaseAsset, String databaseSchema, JdbcIriMint mint, ResilientConnection connection, List<DatabaseProcedure> procedureMetadata ) {
        log.info( logMessageHandler.handleInfoMessage( "Collector " + this.getClass().getName() + " does not support harvesting extended stored procedure metadata" ) );
    }

    protected void collectExtendedTriggerMetadata( T config, DatabaseAsset databaseAsset, String databaseSchema, JdbcIriMint mint, ResilientConnection connection ) {
    }

    protected void collectExtendedUserDefinedTypeMetadata(T config, DatabaseAsset databaseAsset, String databaseSchema, JdbcIriMint mint, ResilientConnection connection) {
    }

    protected void collectExtendedSynonymMetadata(T config, DatabaseAsset databaseAsset, String databaseSchema, ResilientConnection connection) {
    }

    /**
     * Maps a FUNCTION_TYPE code to the first DatabaseFunctionType constant with that code; with no
     * matching constant, get(0) throws IndexOutOfBoundsException.
     */
    protected Resource getFunctionTypeResource( int functionType ) {
        List<Resource> collect = Arrays.stream( DatabaseFunctionType.values() )
                .filter( type -> type.getFunctionType() == functionType )
                .map( DatabaseFunctionType::getFunctionTypeResource )
                .toList();
        return collect.get( 0 );
    }

    /**
     * Same lookup for stored procedure types, with the same failure when no constant matches.
     */
    protected Resource getStoredProcedureTypeResource( int storedProcedureType ) {
        return Arrays.stream( DatabaseStoredProcedureType.values() )
                .filter( type -> type.getStoredProcedureType() == storedProcedureType )
                .map( DatabaseStoredProcedureType::getStoredProcedureTypeResource )
                .toList().get(0);
    }

    /**
     * Location is host and port, with the default port when none is configured; a null config
     * gives null.
     */
    protected final String getDatabaseLocation(T config) {
        String ret = null;
        if ( config != null ) {
            ret = getDatabaseLocationForHostAndPort( config.getHost(), config.getPort() == null ? getDefaultPort() : config.getPort() );
        }
        return ret;
    }

    /**
     * Default asks the connection for its current schema, which may be null.
     */
    protected String getSchemaName( ResilientConnection conn ) throws SQLException {
        return conn.getConnection().getSchema();
    }

    /**
     * "db1" with 5432 gives "db1:5432"; a null, 0 or negative port gives "db1:" with an empty
     * port; a null host gives null.
     */
    public static String getDatabaseLocationForHostAndPort(String host, Integer port) {
        return host != null ? host + ":" + ((port != null && (port > 0)) ? port : "") : null;
    }

    /**
     * The default port is looked up in the KOS schema model for this collector's database type.
     */
    public Integer getDefaultPort( ) {
        return DatabaseTypeUtil.getDefaultPort( getKosSchemaModel(), getDatabaseType() );
    }

    /**
     * True when this collector's database type is declared a CaseInsensitiveDatabaseType in the
     * KOS schema and carries an rdfs:label.
     */
    public boolean usesCaseInsensitiveIdentifiers() {

        // Find the labels of the database types declared case-insensitive in the KOS schema
        String sparqlCaseInsensitiveDatabaseTypeQuery = """
                prefix kos: <https://open-kos.org/schema/>
                prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#>
                construct { ?s ?p ?o }
                where {
                    ?s a kos:CaseInsensitiveDatabaseType .
                    filter(?p=rdfs:label)
                    ?s ?p ?o.
                }""";

        // The CONSTRUCT keeps only the rdfs:label triples of case-insensitive types; the query
        // runs on every call.
        Model model = SparqlUtil.executeSparqlQuery( sparqlCaseInsensitiveDatabaseTypeQuery, getKosSchemaModel() );

        // A case-insensitive type without an rdfs:label would not appear in the result and reads
        // as false.
        return !model.getGraph().find( getDatabaseType().asNode(), RDFS.label.asNode(), Node.ANY ).toList().isEmpty();
    }

    /**
     * The configured id wins; a null id falls back to the database name.
     */
    protected final String extractDatabaseId(String databaseName, String configDatabaseId) {

        String databaseId = configDatabaseId;
        if (databaseId == null) {
            databaseId = databaseName;
        }
        return databaseId;
    }

    /**
     * Unites the connection's current schema with the configured schemas in a set, so a schema
     * named both ways appears once and the order is unspecified.
     */
    protected List<String> extractSchemaName(ResilientConnection connection, T config) {

        Set<String> databaseSchemaSet = new HashSet<>();

        try {
            databaseSchemaSet.add( getSchemaName( connection ) );
        } catch (SQLException e) {
            // A failing lookup is only logged; the configured schemas, if any, are still returned.
            log.warn(logMessageHandler.handleErrorMessage( "An error occurred getting schema name from connection", e ), e);
        }

        if (config != null && config.getSchema() != null) {
            databaseSchemaSet.addAll( config.getSchema() );
        }

        return databaseSchemaSet.stream().toList();
    }

    /**
     * Resolves the name in priority order: the connection's catalog if the hook allows it, then
     * the configured name, then handleMissingDatabaseName. A configured "SALES" with a connection
     * catalog "sales" gives "sales".
     */
    protected final String extractDatabaseName(ResilientConnection connection, String configDatabaseName) {

        String databaseName = null;

        if (overrideConfiguredDatabaseWithConnectionCatalog()) {
            try {
                databaseName = connection.getConnection().getCatalog();
            } catch (SQLException e) {
                log.warn(logMessageHandler.handleErrorMessage( "An error occurred getting database name from connection", e), e);
            }
        }

        // A blank or null catalog from the connection falls back to the configured name.
        if (configDatabaseName != null && (databaseName == null || "".equals(databaseName.trim()) ) ) {
            // fall back to the configured name when the connection supplies none
            databaseName = configDatabaseName;
        }

        if ( databaseName == null ) {
            // Reached only when neither the connection nor the configuration gave a name; the
            // default throws.
            databaseName = handleMissingDatabaseName();
        }

        return databaseName;
    }

    /**
     * This is a hook method that allows the catalog of a database name a retrieved from the connection object. By default, this is true,
     * but some collectors will need to override this and return false.
     * @return true if catalog names should should be retrieved from the connection object; false otherwise
     */
    protected boolean overrideConfiguredDatabaseWithConnectionCatalog() {
        // Returning false makes extractDatabaseName use the configured name as given.
        return true;
    }

    /**
     * Hook for collector-specific handling of cases where no database name is found in the configuration or the conenction object.
     * This method should throw an exception, unless some mitigating action is possible.
     * @return A database name to be used for the collector operation instead of an existing database name.
     */
    protected String handleMissingDatabaseName() {
        // Throws CollectorException; overrides may return a substitute name instead.
        throw new CollectorException( "No database name could be found", null );
    }

    /**
     * Opens a new connection on each call; the caller owns it and closes it, as every call site
     * here does with try-with-resources.
     */
    protected final ResilientConnection connect( T config, String databaseName ) throws SQLException {
        ResilientConnection resilientConnection = new ResilientConnection(connectionFactory, generateJdbcUrl( config, databaseName ), getConnectionProperties(config));
        resilientConnection.connect();
        return resilientConnection;
    }

    /**
     * Get the properties to be passed to the connector.
     * The default is only to send username and password, along with any provided JDBC properties.
     * @param config A configuration object
     * @return The properties to pass to the connector
     */
    protected Properties getConnectionProperties(T config) {
        // Subclasses override to add driver-specific properties.
        return JdbcUtil.getConnectionProperties( config.getUser(), config.getPassword(), config.getJdbcProperties() );
    }

    /**
     * Runs genericHostPattern over the string and lets JdbcUrl.from read the groups.
     */
    public static JdbcUrl extractUrlDetails( String connectionUrl ) {

        Matcher m = genericHostPattern.matcher( connectionUrl );
        return JdbcUrl.from( m );
    }

    public static JdbcUrl getJdbcUrl( String dbServer, String dbType ) {

        String urlScheme = dbType.toLowerCase(Locale.ROOT) + "://";
        if ( !dbServer.startsWith(urlScheme) ) {
            dbServer = urlScheme + dbServer;
        }

        JdbcUrl url = AbstractJdbcCollector.extractUrlDetails( dbServer );
        // When the pattern gives no result, java.net.URI parses the string; URI.create throws
        // IllegalArgumentException for malformed input, and a port is copied only when positive.
        if ( url == null ) {
            // fall back to parsing with URI; URI.create() throws an exception for a truly malformed URL
            url = new JdbcUrl();
            URI uri = URI.create( dbServer );
            url.setHost(  uri.getHost() );
            if ( uri.getPort() > 0 ) {
                url.setPort( uri.getPort() );
            }
            url.setDatabase( uri.getScheme() );
        }

        return url;
    }

    /**
     * Find a JDBC type resource in the KOS schema, when given a type string from a column metadata record, which we will split, since some
     * JDBC connectors will provide a type followed by a length or precision, and this is probably what a JDBC developer would
     * expect; also handles non-standard and dialect-specific types when we can recognize them.
     *
     * @param typeString the type String as found in column metadata; see description for more details
     * @param index the index of the column (only used for a warning)
     * @return A resource representing the JDBC type; if the type is unrecognized as a valid JDBC type, {@link JDBCType#OTHER} is returned
     */
    public static Resource getJDBCTypeResource(String typeString, int index) {
        // Combines getJDBCType with JDBC_TYPE_MAP, so an unrecognised name gives the resource
        // mapped to OTHER.
        return JDBC_TYPE_MAP.get( getJDBCType( typeString, index ) );
    }

    /**
     * Find a JDBC type for a type name by parsing it: split base name from size or precision, and handling dialect-specific and unsupported types
     * where we can
     * @param typeString a type name
     * @param index a column index for reporting unrecognized types (zero means no column index present)
     * @return the JDBC type corresponding to the type substring, if any, and type it represents; if none is found, {@link JDBCType#OTHER} is returned
     */
    public static JDBCType getJDBCType(String typeString, int index ) {

        // map the column's data type MappedJdbcDatatype to a common type number, then narrow it to a (usually) universally usable JDBC type enum value
        JDBCType dataType = JDBCType.OTHER;
        // A null type name leaves the type as OTHER without a warning.
        if ( typeString != null) {
            // extract first portion of type (before a paren, bracket, or space); some drivers may return extended information
            String baseTypeName = typeString.replaceAll("^([A-Za-z_ ]+)[^A-Za-z_ ].+", "$1");
            String editedType = baseTypeName.toUpperCase();
            try {
                // JDBCType.valueOf(String) needs the exact enum name, hence the uppercasing;
                // anything else throws and falls to the switch.
                dataType = JDBCType.valueOf( editedType );
            } catch ( IllegalArgumentException e) {
                // Give some non-standard types get a shot at mapping to their appropriate JDBC types
                switch ( editedType ) {
                    // Known non-standard names map to their closest JDBC types; "NUMBER" from
                    // "NUMBER(38,0)" becomes DECIMAL, and "INT4" becomes INTEGER.
                    case "TEXT", "STRING", "CHARACTER VARYING" -> dataType = JDBCType.VARCHAR;
                    case "INT2" -> dataType = JDBCType.SMALLINT;
                    case "INT", "INT4" -> dataType = JDBCType.INTEGER;
                    case "NUMBER" -> dataType = JDBCType.DECIMAL;
                    case "DATETIME" -> dataType = JDBCType.TIMESTAMP;
                    case "TIMESTAMP WITHOUT TIME ZONE" -> dataType = JDBCType.TIMESTAMP;
                    case "TIMESTAMP_LTZ" -> dataType = JDBCType.TIMESTAMP;
                    default -> {
                        // Unknown names are only warned about and stay OTHER; an index of 0 leaves
                        // out the column part of the message.
                        log.warn("Encountered non-standard type " + typeString + (index > 0 ? (" at column " + index) : ""));
                    }
                }
            }
        }
        return dataType;
    }

    /**
     * Parses the exact "yyyy-MM-dd HH:mm:ss.SSS" form; null input or unparsable text gives null,
     * with only a debug log for the latter. A new formatter per call avoids sharing a
     * SimpleDateFormat, which is not thread-safe.
     */
    protected static Date convertStringToDate(String dateTime) {

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date date = null;
        try {
            date = dateTime == null ? null : inputFormat.parse(dateTime);
        } catch (ParseException pe) {
            log.debug("Date/time value " + dateTime + " could not be parsed.");
        }
        return date;
    }

    @VisibleForTesting
    @Getter
    @Setter
    @Builder
    @EqualsAndHashCode
    @ToString
    public static final class BaseTableMetadata {
        private final String tableName;
        private final String parentTableSchemaName;
        private final String databaseName;
        private String remarks;
        private String tableType;
        /**
         * Builder.Default gives every built instance its own new map rather than a shared one.
         */
        @Builder.Default private Map<String, String> extendedMetaData = new HashMap<>();
        private Resource tableResource;
    }

    @Getter
    @Setter
    @Builder
    @EqualsAndHashCode
    @ToString
    public static final class ColumnMetadata {
        private final String columnName;
        private final String typeName;
        private final String remarks;
        private final String tableName;
        private final String databaseSchema;
        private final String defaultValue;
        private final int columnIndex;
        private final int columnSize;
        private final int dataTypeNum;
        private final int nullable;
        private final int decimalDigits;
        private Resource columnResource;

        boolean isNullable() {
            return nullable == 1;
        }
    }

    @EqualsAndHashCode
    @Data
    @ToString
    @Builder
    @AllArgsConstructor( access = AccessLevel.PACKAGE)
    public static final class CollectorEnvironmentContext {
        @Builder.Default
        private Map<String, String> stringProperties = new HashMap<>();
        @Builder.Default
        private Map<String, Boolean> booleanProperties = new HashMap<>();
        @Builder.Default
        private Map<String, Map<String, Map<String, List<PrimaryKeyResult>>>> primaryKeyResultMap = new HashMap<>();
        @Builder.Default
        private Map<String, Map<String, Map<String, List<ForeignKeyResult>>>> foreignKeyResultMap = new HashMap<>();
    }

    /**
     * Called once per database after all schemas, with only the schemas that were harvested.
     */
    protected void postConvert( T config, JdbcIriMint mint, ResilientConnection connection, DatabaseAsset databaseAsset, Set<String> allSchemas) {
    }

    /**
     * Used for the database type triple, the collector context lookup, the default port and the
     * case-insensitivity check.
     */
    public abstract Resource getDatabaseType();

    /**
     * Default empty set, which makes convert warn and keep every schema in all-schemas mode.
     */
    protected Set<String> getInformationSchemaNames() {
        return Collections.emptySet();
    }

    /**
     * Default gives empty maps and caches; overrides can preload properties per database before
     * harvesting starts.
     */
    protected CollectorEnvironmentContext initContext(T config, String databaseName) {
        return CollectorEnvironmentContext.builder().build();
    }

    /**
     * Returning false makes collectDatabaseSchema skip both statistics passes with an info message
     * even when column statistics are enabled.
     */
    protected boolean isStatisticsImplemented() {
        return true;
    }

    /**
     * Tests only the first configured database by connecting, logging the product and listing its
     * schemas; without a configured database it only warns.
     */
    @Override
    protected void dryRun(T config) {

        if ( config.getDatabase() != null && !config.getDatabase().isEmpty() ) {
            if (config.getDatabase().size() > 1) {
                log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Configuration, "dry run specified with multiple databases; only the first database will be tested"));
            }

            // Later databases in the list are not tested; the warning above says so.
            String database = config.getDatabase().get(0);
            try ( Timer.Context dryRunTimer = timer( "dryRun" );
                    ResilientConnection resilientConnection = connect( config, database ) )
            {

                DatabaseMetaData databaseMetaData = resilientConnection.getConnection().getMetaData();
                log.info(logMessageHandler.handleCollectorStatusMessage( "Connected to database " + databaseMetaData.getDatabaseProductName() + ", version " + databaseMetaData.getDatabaseProductVersion()));

                List<String> schemas = new ArrayList<>();
                // getSchemas() without arguments lists every schema the connection can see, not
                // only those of this database.
                try ( Timer.Context schemasTimer = timer( "getSchemas" );
                        ResultSet resultSet = databaseMetaData.getSchemas() ) {
                    while (resultSet.next()) {
                        schemas.add(getMetadataResultSetString( resultSet, getMetadataTableSchemParamName() ));
                    }
                }

                log.info(logMessageHandler.handleCollectorStatusMessage( "Schemas in this database : " + schemas));

            } catch (Exception e) {
                // Any failure, not only SQLException, is logged as a failed test and rethrown as
                // RuntimeException, ending the dry run.
                log.error( logMessageHandler.handleErrorMessage( CollectorExecutionMessageTypeEnum.Connection, "Test Connection Failed", null, e ) );
                throw new RuntimeException(e);
            }
        } else {
            log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Configuration, "dry run is not supported when configuration does not specify a single specific database"));
        }
    }

    @Override
    protected final String getCollectorCategory() {
        return COLLECTOR_CATEGORY;
    }


    /**
     * Only logs, with a standard explanation appended, and never throws, so callers go on with the
     * next step or object.
     */
    protected void handleConnectionError(String descriptionOfFailedTask, Throwable throwable) {
        log.warn( logMessageHandler.handleErrorMessage( CollectorExecutionMessageTypeEnum.Connection, KosCollectorLogMessageHandler.checkMessageFormat( descriptionOfFailedTask ) + " Unable to establish a connection, the connection may have closed and was unable to reestablish, or a database error occurred getting metadata from the database.", "See the log for more information.", throwable ), throwable );
    }

    /**
     * Names carry the tags as a suffix: with the default tag, timer("getSchemas") in a class
     * MyCollector uses "jdbc.getSchemas[kos-collector:MyCollector]"; the registry returns the
     * timer already registered under that name or creates it, and the caller closes the returned
     * context to record the time.
     */
    protected Timer.Context timer( String name ) {
        List<MetricTag> tags = metricTags();
        String tagsSuffix = tags.isEmpty() ? "" : "[%s]".formatted( tags.stream().map(tag -> tag.key()+":"+tag.value()).collect( Collectors.joining( "," ) ) );
        return metrics.timer( MetricRegistry.name( "jdbc", name ) + tagsSuffix ).time();
    }

    /**
     * Default single tag is the concrete class's simple name; overrides returning an empty list
     * drop the bracketed suffix.
     */
    protected List<MetricTag> metricTags() {
        return List.of( new MetricTag( "kos-collector", this.getClass().getSimpleName() ) );
    }

    /**
     * Key and value are joined as "key:value" inside the timer name suffix.
     */
    protected record MetricTag( String key, String value ) {
    }
}
