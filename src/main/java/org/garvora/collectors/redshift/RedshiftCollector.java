/*
 * Catalogs Redshift databases by specializing the generic JDBC collector. It supplies Redshift
 * connection URLs, the database type resource, the schemas and table types to read, and a type
 * dialect. View definitions come from running SHOW VIEW on a fresh connection for each view, and
 * parseViewSql parses such text as a single SELECT. Stored procedures are listed through a catalog
 * query that is turned into a filter. When the inherited schema lookup finds nothing, the public
 * schema is used instead.
 */
package org.garvora.collectors.redshift;

import com.codahale.metrics.MetricRegistry;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.apache.jena.rdf.model.Resource;
import org.garvora.KosCollectorsTerms;
import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollector;
import org.garvora.collectors.jdbc.ConnectionFactory;
import org.garvora.collectors.jdbc.JdbcConfig;
import org.garvora.collectors.jdbc.JdbcDialect;
import org.garvora.collectors.jdbc.JdbcUrl;
import org.garvora.collectors.jdbc.ResilientConnection;
import org.garvora.collectors.jdbc.parsing.ParsedSelect;
import org.garvora.collectors.jdbc.parsing.SqlParser;
import org.garvora.collectors.jdbc.redshift.RedshiftUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedshiftCollector extends AbstractJdbcCollector<JdbcConfig> {
    private static final Logger log = LoggerFactory.getLogger(RedshiftCollector.class);

    static final String COLLECTOR_NAME = "Redshift";
    private static final Pattern JDBC_URL_PATTERN = Pattern.compile(".*redshift://(?<host>[^;:/]*):?(?<port>\\d*)?/?(?:(?<db>[^;\\s$]*)?)?");
    private static final String DEFAULT_SCHEMA_NAME = "public";

    public RedshiftCollector() {
    }

    public RedshiftCollector(ConnectionFactory connectionFactory, @NonNull MetricRegistry metrics) {
        super(connectionFactory, metrics);
    }

    public static JdbcUrl getParsedUrl(String jdbcUrl) {
        // The matcher is passed in before any match has run, so JdbcUrl.from decides how to match
        // and then read the host, port and db groups.
        return JdbcUrl.from(JDBC_URL_PATTERN.matcher(jdbcUrl));
    }

    @Override
    public String generateJdbcUrl(JdbcConfig config, String databaseName) {
        // Takes host and port from the config but the database from the argument, so one config
        // can build a URL for each database in turn.
        return RedshiftUtil.makeJdbcUrl(config.getHost(), config.getPort(), databaseName);
    }

    @Override
    public Resource getDatabaseType() {
        return KosTerms.DB_TYPE_REDSHIFT;
    }

    @Override
    protected Set<String> getInformationSchemaNames() {
        return Set.of("information_schema");
    }

    @Override
    protected List<String> extractSchemaName(ResilientConnection connection, JdbcConfig config) {
        var ret = super.extractSchemaName(connection, config);
        // If the inherited lookup finds no schema, it falls back to a one-element list holding
        // public, so a list returned from here is never empty.
        if (ret.isEmpty()) {
            ret = List.of(DEFAULT_SCHEMA_NAME);
        }
        return ret;
    }

    @Override
    protected String[] getTableTypesToSearch() {
        // Metadata searches cover external tables as well as ordinary ones.
        return new String[]{"EXTERNAL TABLE", "TABLE"};
    }

    @Override
    protected ParsedSelect parseViewSql(String viewDefinitionSql, SqlParser sqlParser) {
        // Passes the definition straight to the parser as one SELECT statement, with no
        // Redshift-specific rewriting.
        return sqlParser.parseSelectStatement(viewDefinitionSql);
    }

    @Override
    protected String getViewSql(JdbcConfig config, String databaseName, BaseTableMetadata baseTableMetadata) {
        var schemaName = baseTableMetadata.getParentTableSchemaName();
        var viewName = baseTableMetadata.getTableName();

        // Stays null when the view returns no row or any SQL step fails, so callers get null
        // rather than an exception.
        String ret = null;
        // Opens a new connection for each view, and try-with-resources closes it once the
        // definition has been read.
        try(var connection = connect(config, databaseName)) {
            var conn = connection.getConnection();
            // Builds SHOW VIEW schema.view from the two names, and reads the definition text from
            // the first column of the first row.
            try (var s = conn.createStatement(); var viewResultSet = s.executeQuery("SHOW VIEW " + schemaName + "." + viewName)) {
                if (viewResultSet.next()) {
                    ret = viewResultSet.getString(1);
                    log.info(logMessageHandler.handleCollectorStatusMessage("Harvesting intra-database lineage from view: " + schemaName +"." + ret));
                }
            } catch (SQLException e) {
                // A failing SHOW VIEW is logged as a permissions warning and rethrown, so the
                // outer catch also logs a lineage warning and the method returns null. One failure
                // therefore gives two warnings.
                log.warn(logMessageHandler.handleWarningMessage(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Permissions, "Unable to query the view definition for " + schemaName + "." + viewName + ".", "Ensure the credentials used have permissions to execute \"SHOW VIEW\" for this view.", e));
                throw e;
            }
        }catch(SQLException e){
            log.warn(logMessageHandler.handleWarningMessage(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage, "Unable to connect to database to retrieve view select SQL for " + schemaName + "." + viewName + ". Skipping intra-database lineage harvesting.", "See the log for more information.", e));
        }

        return ret;
    }

    @Override
    protected DatabaseObjectFilter getStoredProcedureFilter(ResilientConnection connection, String databaseSchema) throws SQLException {
        try {
            // The schema name is formatted into a quoted literal, and prokind 'p' keeps only
            // procedures, leaving out ordinary functions.
            return newQueryBasedFilter(connection, """
                        SELECT p.proname object_name , n.nspname schema_name FROM pg_catalog.pg_proc_info p INNER JOIN pg_catalog.pg_namespace n ON p.pronamespace = n.oid  WHERE n.nspname = '%s' AND p.prokind = 'p'
                    """.formatted(databaseSchema));
        }catch(SQLException ex){
            // Logged as an error with a permissions hint, then rethrown so the caller decides
            // whether to continue.
            log.warn(logMessageHandler.handleErrorMessage(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Permissions, "An error occurred while querying stored procedures for database schema " + databaseSchema, "Ensure the credentials used have permissions to query pg_catalog.pg_proc_info and pg_catalog.pg_namespace.", ex));
            throw ex;
        }
    }

    @Override
    public JdbcDialect getJdbcDialect(){
        // Creates a new anonymous dialect on every call. Its type sets give Redshift type names in
        // upper case, including aliases such as INT4 and BPCHAR.
        return new JdbcDialect() {
            /**
             * Set of integral (whole number) data types supported by Redshift.
             */
            @Override
            public Set<String> getIntegralTypes(){
                return Set.of("SMALLINT", "INT2", "INTEGER", "INT", "INT4", "BIGINT", "INT8");
            }

            /**
             * Set of fractional/floating point data types.
             */
            @Override
            public Set<String> getFractionalTypes() {
                return Set.of("DECIMAL", "NUMERIC", "FLOAT", "FLOAT4", "FLOAT8", "DOUBLE PRECISION", "REAL");
            }

            /**
             * Set of string data types.
             */
            @Override
            public Set<String> getStringTypes() {
                return Set.of("CHAR", "CHARACTER", "NCHAR", "BPCHAR", "VARCHAR", "CHARACTER VARYING", "NVARCHAR", "TEXT");
            }

            @Override
            public boolean isSamplingSupported(){
                // Row sampling is reported as unsupported for Redshift.
                return false;
            }

            @Override
            public String getDoublePrecisionTypeName() {
                return "DOUBLE PRECISION";
            }
        };
    }

    @Override
    protected final String getCollectorName() {
        // Declared final so subclasses cannot change the collector name.
        return COLLECTOR_NAME;
    }
}
