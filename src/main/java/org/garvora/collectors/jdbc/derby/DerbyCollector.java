/*
 * Collects metadata from in-memory Derby databases through the shared JDBC collector base. It
 * builds jdbc:derby:memory: URLs and names Derby's system schemas so the base class can treat them
 * as information schemas. It supplies a dialect that describes Derby's numeric and string types
 * and reports that sampling and count distinct are not supported. View SQL for lineage is read
 * from Derby's system catalogs in two steps: the view's TABLEID is found first, and then its
 * definition text.
 */
package org.garvora.collectors.jdbc.derby;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.apache.jena.rdf.model.Resource;
import org.garvora.KosCollectorsTerms;
import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollector;
import org.garvora.collectors.jdbc.JdbcConfig;
import org.garvora.collectors.jdbc.JdbcDialect;
import org.garvora.collectors.jdbc.ResilientConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DerbyCollector extends AbstractJdbcCollector<JdbcConfig> {
    private static final Logger log = LoggerFactory.getLogger(DerbyCollector.class);

    /**
     * Returned by getCollectorName, and package-private so that classes in this package can use
     * it.
     */
    static final String COLLECTOR_NAME = "Derby";

    @Override
    public String generateJdbcUrl(final JdbcConfig config, final String databaseName) {
        // Example: databaseName demo gives jdbc:derby:memory:demo; the config argument plays no
        // part in the URL.
        return "jdbc:derby:memory:" + databaseName;
    }

    @Override
    public Resource getDatabaseType() {
        return KosTerms.DB_TYPE_DERBY;
    }

    @Override
    protected Set<String> getInformationSchemaNames() {
        // These Derby system schemas are returned as an immutable set.
        return Set.of("SQLJ", "SYS", "SYSCAT", "SYSCS_DIAG", "SYSCS_UTIL", "SYSFUN", "SYSIBM", "SYSPROC", "SYSSTAT");
    }

    @Override
    public JdbcDialect getJdbcDialect() {
        // Each call returns a new anonymous dialect.
        return new JdbcDialect() {
            @Override
            public Set<String> getIntegralTypes() {
                return Set.of("SMALLINT", "INTEGER");
            }

            @Override
            public Set<String> getFractionalTypes() {
                return Set.of("DECIMAL", "NUMERIC", "REAL", "FLOAT", "DOUBLE PRECISION");
            }

            @Override
            public Set<String> getStringTypes() {
                return Set.of("CHAR", "VARCHAR");
            }

            @Override
            public boolean isSamplingSupported() {
                return false;
            }

            @Override
            public String createQualifiedTableName(final String databaseName, final String databaseSchema, final String tableName) {
                // The database name is ignored, because the name is qualified only by schema and
                // table, as schema.table through quoteId.
                return quoteId(databaseSchema, tableName);
            }

            @Override
            public boolean isCountDistinctSupported() {
                return false;
            }

            @Override
            public String getDoublePrecisionTypeName() {
                return "DOUBLE PRECISION";
            }
        };
    }

    @Override
    protected String getViewSql(final JdbcConfig config, final String databaseName, final BaseTableMetadata baseTableMetadata) {
        // The view's schema comes from the parent table schema name, and its name from the table
        // name.
        final String schemaName = baseTableMetadata.getParentTableSchemaName();
        final String viewName = baseTableMetadata.getTableName();
        String ret = null;
        // The connection is opened from the config and database name and is closed when the block
        // ends, including on failure.
        try (final ResilientConnection resilientConnection = connect(config, databaseName)) {
            final Connection conn = resilientConnection.getConnection();

            // Joins the schema and table catalogs on SCHEMAID to find the TABLEID of the object
            // with the given schema and name; the bound names are compared exactly, so their case
            // must match the stored names.
            try (PreparedStatement s = conn.prepareStatement("select sch.SCHEMAID, TABLEID\n" +
                    "  from SYS.SYSSCHEMAS as sch\n" +
                    " inner join SYS.SYSTABLES as tab on sch.SCHEMAID=tab.SCHEMAID\n" +
                    " where SCHEMANAME=? and TABLENAME=?\n"
            )) {
                s.setString(1, schemaName);
                s.setString(2, viewName);
                try (ResultSet viewResultSet = s.executeQuery()) {
                    // Only the first match is used; with no match, ret stays null.
                    if (viewResultSet.next()) {
                        // Column 2 of the first query is TABLEID.
                        final String tableId = viewResultSet.getString(2);

                        // TABLEID alone identifies the view, whatever its compilation schema.
                        try (PreparedStatement viewDefQuery = conn.prepareStatement("select VIEWDEFINITION\n" +
                                "  from SYS.SYSVIEWS\n" +
                                " where TABLEID=?\n"
                        )) {
                            viewDefQuery.setString(1, tableId);
                            try (ResultSet viewDefinitionResultSet = viewDefQuery.executeQuery()) {
                                // A row exists only if TABLEID belongs to a view, so a plain table
                                // leaves ret null.
                                if (viewDefinitionResultSet.next()) {
                                    ret = viewDefinitionResultSet.getString(1);
                                    log.info(logMessageHandler.handleCollectorStatusMessage("Harvesting intra-database lineage from view: " + ret));
                                }
                            }
                        }
                    }
                }
            }
        } catch (final SQLException e) {
            // Any SQLException, whether from connecting or from either query, is logged as a
            // lineage warning; the method then returns null instead of throwing.
            log.warn(logMessageHandler.handleWarningMessage(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage, "Unable to connect to database to retrieve view select SQL. Skipping intra-database lineage harvesting for " + schemaName + "." + viewName, "See the log for more information.", e));
        }

        // A null result means no view SQL was found or the lookup failed.
        return ret;
    }

    @Override
    protected String getCollectorName() {
        return COLLECTOR_NAME;
    }
}
