/*
 * Configures SQL lineage parsing and metadata lookup for Denodo. Its column finder reads driver
 * column metadata, treating the schema argument as a JDBC catalog. Identifier handling lowercases
 * unquoted names and compares SQL case-insensitively. View SQL is cleaned for Denodo before the
 * shared JSqlParser preprocessing. A source column whose schema names another Denodo database is
 * given a separate DatabaseAsset.
 */
package org.garvora.collectors.jdbc.denodo;

import com.google.common.annotations.VisibleForTesting;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollectorContext;
import org.garvora.collectors.jdbc.DatabaseAsset;
import org.garvora.collectors.jdbc.LiteralIdentifierConverter;
import org.garvora.collectors.jdbc.ResilientConnection;
import org.garvora.collectors.jdbc.parsing.AbstractCachingColumnFinder;
import org.garvora.collectors.jdbc.parsing.AccessResolver;
import org.garvora.collectors.jdbc.parsing.ColumnFinder;
import org.garvora.collectors.jdbc.parsing.ConnectionProvider;
import org.garvora.collectors.jdbc.parsing.JSqlParser;
import org.garvora.collectors.jdbc.parsing.PreProcessor;
import org.garvora.collectors.jdbc.parsing.SourceColumn;
import org.garvora.collectors.jdbc.parsing.UnaliasedExpressionNameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DenodoCollectorContext extends AbstractJdbcCollectorContext {

    private static final Logger log = LoggerFactory.getLogger(DenodoCollectorContext.class);

    @VisibleForTesting
    public static final Function<String, String> SQL_PREPROCESSOR = (String sql) -> {
            String ret = PreProcessor.cleanDenodoViewDefinitionSql(sql);
            return JSqlParser.PRE_PROCESSOR.preProcessSql(ret);
        };


    public DenodoCollectorContext() {
        super(KosTerms.DB_TYPE_DENODO);
    }


    @Override
    public AccessResolver getAccessResolver() {
        return AccessResolver.DEFAULT;
    }

    @Override
    public Function<String, String> getColumnExpressionNameConverter() {
        return DEFAULT_COLUMN_EXPRESSION_NAME_CONVERTER;
    }

    @Override
    public ColumnFinder getColumnFinder() {
        // Each call builds a new anonymous finder, and both of its lookups query the driver's
        // DatabaseMetaData.getColumns.
        return new AbstractCachingColumnFinder() {
            @Override
            protected List<ColumnFinder.ColumnInfo> findUncachedColumns(final ConnectionProvider connectionProvider, final String database, final String schema, final String table) throws SQLException {
                log.debug("Denodo column finder, findColumns(), base database=" + database + ", outside database=" + schema + ", table=" + table);
                // The schema argument is passed as the JDBC catalog with a null schema pattern,
                // and the database argument is only logged; closing the wrapper here closes its
                // underlying connection if it is open.
                try (final ResilientConnection conn = connectionProvider.getResilientConnection();
                     final ResultSet rs = conn.getConnection().getMetaData().getColumns(schema, null, table, null)) {
                    return fromResultSet(rs);
                }
            }

            @Override
            protected List<ColumnFinder.ColumnInfo> findUncachedColumns(final ConnectionProvider connectionProvider, final String database, final String schema) throws SQLException {
                log.debug("Denodo column finder, findColumns(), base database=" + database + ", outside database=" + schema);
                // A null table pattern returns the columns of every table in the catalog that the
                // schema argument names.
                try (final ResilientConnection conn = connectionProvider.getResilientConnection();
                     final ResultSet rs = conn.getConnection().getMetaData().getColumns(schema, null, null, null)) {
                    return fromResultSet(rs);
                }
            }

            // Maps each metadata row to a ColumnInfo that has only schema, table and column set,
            // with the first and last fields null; an empty result set gives an empty list.
            public static List<ColumnFinder.ColumnInfo> fromResultSet(final ResultSet rs) throws SQLException {
                final List<ColumnFinder.ColumnInfo> ret = new ArrayList<>();
                while (rs.next()) {
                    final String columnName = rs.getString("COLUMN_NAME");
                    final String tableName = rs.getString("TABLE_NAME");
                    // Denodo reports its databases as catalogs, so TABLE_CAT is used as the schema here
                    final String schemaName = rs.getString("TABLE_CAT");
                    ret.add(new ColumnFinder.ColumnInfo(null, schemaName, tableName, columnName, null));
                }
                return ret;
            }
        };
    }

    @Override
    public LiteralIdentifierConverter getLiteralIdentifierConverter() {
        // Unquoted identifiers are lowercased, so SALES becomes sales. Identifiers that start and
        // end with a double quote have every quote removed, so "MyTab" becomes MyTab. A null
        // identifier is returned as null.
        return (identifier) -> {
            String ret = identifier;
            if (identifier != null && !(identifier.startsWith("\"") && identifier.endsWith("\""))) {
                // Note that other identifiers (eg: "abcd "" abcd") are not accounted for
                ret = identifier.toLowerCase();
            } else if (identifier != null) {
                ret = identifier.replaceAll("\"", "");
            }
            return ret;
        };
    }

    @Override
    public Function<String, Boolean> getQuasiReservedNameDetector() {
        return DEFAULT_QUASI_RESERVED_NAME_DETECTOR;
    }

    @Override
    public UnaliasedExpressionNameConverter getUnaliasedExpressionNameConverter() {
        // Every unaliased expression gets an empty name, whatever the arguments are.
        return (s, i) -> "";
    }

    @Override
    public boolean isIgnoreCaseInSql() {
        return true;
    }

    @Override
    public DatabaseAsset buildSourceColumnDatabaseAsset(final DatabaseAsset targetDatabaseAsset, final SourceColumn sourceColumn) {
        // Example: with a target named sales, a source schema of SALES keeps the target because
        // the comparison ignores case. A source schema of HR builds a new asset with id and name
        // HR, copying the context, subContext and location. A null schema keeps the target.
        DatabaseAsset sourceColumnDatabase = targetDatabaseAsset;

        // source columns from another Denodo database get their own database asset
        if (sourceColumn.getSchemaName()!=null && !sourceColumn.getSchemaName().equalsIgnoreCase(targetDatabaseAsset.getName())) {
            sourceColumnDatabase = DatabaseAsset.builder()
                    .context(targetDatabaseAsset.getContext())
                    .subContext(targetDatabaseAsset.getSubContext())
                    .id(sourceColumn.getSchemaName())
                    .name(sourceColumn.getSchemaName())
                    .location(targetDatabaseAsset.getLocation())
                    .build();
        }
        return sourceColumnDatabase;
    }

    @Override
    public Function<String, String> getSqlPreprocessor() {
        return SQL_PREPROCESSOR;
    }
}
