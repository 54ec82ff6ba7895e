/*
 * Chooses the collector behavior for a database type. Factory.INSTANCE looks a type resource up in
 * a fixed map built once when Factory is initialized, so every caller asking for the same type
 * gets the same context object. Derby, Databricks and Teradata contexts are defined here, each
 * extending AbstractJdbcCollectorContext. They differ in how literal identifiers are case-folded
 * and unquoted, how unaliased expressions are named and whether SQL case is ignored. Teradata also
 * decides which database a source column belongs to.
 */
package org.garvora.collectors.jdbc;

import java.util.Map;
import java.util.function.Function;

import org.apache.jena.rdf.model.Resource;
import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.db2.DB2CollectorContext;
import org.garvora.collectors.jdbc.denodo.DenodoCollectorContext;
import org.garvora.collectors.jdbc.mysql.MySqlCollectorContext;
import org.garvora.collectors.jdbc.netezza.NetezzaCollectorContext;
import org.garvora.collectors.jdbc.oracle.OracleCollectorContext;
import org.garvora.collectors.jdbc.parsing.AccessResolver;
import org.garvora.collectors.jdbc.parsing.ColumnFinder;
import org.garvora.collectors.jdbc.parsing.SourceColumn;
import org.garvora.collectors.jdbc.parsing.UnaliasedExpressionNameConverter;
import org.garvora.collectors.jdbc.postgres.PostgresCollectorContext;
import org.garvora.collectors.jdbc.snowflake.SnowflakeCollectorContext;
import org.garvora.collectors.jdbc.sqlserver.SqlServerCollectorContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface that represents collector behavior that potentially can vary by types of databases.
 */
public interface JdbcCollectorContext extends DatabaseCollectorContext {

    /**
     * The private constructor leaves INSTANCE as the only Factory; all lookup data lives in the
     * static map.
     */
    final class Factory {

        private static final Logger log = LoggerFactory.getLogger(Factory.class);

        /**
         * Singleton instance of this class.
         */
        public static final Factory INSTANCE = new Factory();

        /**
         * Map.ofEntries gives an unmodifiable map that rejects duplicate keys and null keys or
         * values while Factory is being initialized, so adding a second entry for an existing type
         * fails at that point. SQL Server and Azure Synapse each get their own
         * SqlServerCollectorContext. Postgres and Redshift share a class but receive their own
         * type resource through the constructor.
         */
        private final static Map<Resource, JdbcCollectorContext> CONTEXT_MAP = Map.ofEntries(

                Map.entry(KosTerms.DB_TYPE_SQLSERVER, new SqlServerCollectorContext()),
                Map.entry(KosTerms.DB_TYPE_AZURESYNAPSE, new SqlServerCollectorContext()),
                Map.entry(KosTerms.DB_TYPE_POSTGRESQL, new PostgresCollectorContext(KosTerms.DB_TYPE_POSTGRESQL)),
                Map.entry(KosTerms.DB_TYPE_REDSHIFT, new PostgresCollectorContext(KosTerms.DB_TYPE_REDSHIFT)),
                Map.entry(KosTerms.DB_TYPE_DENODO, new DenodoCollectorContext()),
                Map.entry(KosTerms.DB_TYPE_DERBY, new DerbyCollectorContext()),
                Map.entry(KosTerms.DB_TYPE_DB2, new DB2CollectorContext()),
                Map.entry(KosTerms.DB_TYPE_SNOWFLAKE, new SnowflakeCollectorContext()),
                Map.entry(KosTerms.DB_TYPE_DATABRICKS, new DatabricksCollectorContext()),
                Map.entry(KosTerms.DB_TYPE_MYSQL, new MySqlCollectorContext()),
                Map.entry(KosTerms.DB_TYPE_NETEZZA, new NetezzaCollectorContext()),
                Map.entry(KosTerms.DB_TYPE_ORACLE, new OracleCollectorContext()),
                Map.entry(KosTerms.DB_TYPE_TERADATA, new TeradataCollectorContext())
        );

        /**
         * Returns null for a null resource and for any type not in the map, so callers must handle
         * null. The explicit null check is needed because get on a map from Map.ofEntries throws
         * NullPointerException for a null key.
         */
        public JdbcCollectorContext getContextFor(final Resource databaseTypeResource) {
            return databaseTypeResource != null ? CONTEXT_MAP.get(databaseTypeResource) : null;
        }

        /**
         * Private constructor.
         */
        private Factory() {
        }

        /*
         ********************************
         * INNER CLASSES
         *******************************
         */

        /**
         * Derby-specific collector context.
         */
        private static final class DerbyCollectorContext extends AbstractJdbcCollectorContext {

            /**
             * Private constructor.
             */
            private DerbyCollectorContext() {
                // Each context hands its own type resource to the base class, so it reports the
                // type under which it is registered in the map.
                super(KosTerms.DB_TYPE_DERBY);
            }

            /*
              ********************************
              * Method implementations
              *******************************
              */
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
                return defaultColumnFinder;
            }

            @Override
            public LiteralIdentifierConverter getLiteralIdentifierConverter() {
                // Only a string that both starts and ends with a double quote counts as quoted. It
                // loses every double quote, so "Orders" becomes Orders and "a""b" becomes ab.
                // Anything else, including a string with a quote at one end only, is uppercased,
                // so orders becomes ORDERS and "abc becomes "ABC. Null comes back as null.
                return (String identifier) -> {
                    String ret = identifier;
                    if (identifier != null &&
                        (!identifier.startsWith("\"") || !identifier.endsWith("\""))) {
                        // Unquoted identifiers are folded to uppercase; quoted ones keep their case
                        ret = identifier.toUpperCase();
                    }
                    else if (identifier != null) {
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
                // An unaliased expression is named by its second argument rendered as text, so 3
                // yields "3"; the first argument is ignored.
                return (s, i) -> String.valueOf(i);
            }

            @Override
            public boolean isIgnoreCaseInSql() {
                return false;
            }

        }  // end class JdbcCollectorContext.Factory.DerbyCollectorContext


        /**
         * Databricks-specific collector context.
         */
        private static final class DatabricksCollectorContext extends AbstractJdbcCollectorContext {

            /**
             * Private constructor.
             */
            private DatabricksCollectorContext() {
                super(KosTerms.DB_TYPE_DATABRICKS);
            }

            /*
              ********************************
              * Method implementations
              *******************************
              */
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
                return defaultColumnFinder;
            }

            @Override
            public LiteralIdentifierConverter getLiteralIdentifierConverter() {
                // Applies the same quoted test as Derby but folds to lowercase: DeltaTable becomes
                // deltatable, "DeltaTable" becomes DeltaTable, and null stays null.
                return (String identifier) -> {
                    String ret = identifier;
                    if (identifier != null &&
                        (!identifier.startsWith("\"") || !identifier.endsWith("\""))) {
                        // Uppercase letters are folded to lowercase unless quoted
                        ret = identifier.toLowerCase();
                    }
                    else if (identifier != null) {
                        ret = identifier.replaceAll("\"", "");
                    }
                    return ret;
                };
            }

            @Override
            public LiteralIdentifierConverter getColumnLiteralIdentifierConverter() {
                // Column identifiers come back exactly as given, quotes and case included, unlike
                // the folding and unquoting done by getLiteralIdentifierConverter.
                return (String identifier) -> identifier;
            }

            @Override
            public Function<String, Boolean> getQuasiReservedNameDetector() {
                return DEFAULT_QUASI_RESERVED_NAME_DETECTOR;
            }

            @Override
            public UnaliasedExpressionNameConverter getUnaliasedExpressionNameConverter() {
                return (s, i) -> String.valueOf(i);
            }

            @Override
            public boolean isIgnoreCaseInSql() {
                return false;
            }

        }  // end class JdbcCollectorContext.Factory.DatabricksCollectorContext

        /**
         * Teradata-specific collector context.
         */
        private static final class TeradataCollectorContext extends AbstractJdbcCollectorContext {


            /**
             * Private constructor.
             */
            private TeradataCollectorContext() {
                super(KosTerms.DB_TYPE_TERADATA);
            }

            /*
              ********************************
              * Method implementations
              *******************************
              */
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
                return defaultColumnFinder;
            }

            @Override
            public LiteralIdentifierConverter getLiteralIdentifierConverter() {
                // Strips every double quote but never changes case, so "Sales" and Sales both
                // become Sales; null stays null.
                return (String identifier) -> identifier == null ? null : identifier.replaceAll("\"", "");
            }

            @Override
            public LiteralIdentifierConverter getColumnLiteralIdentifierConverter() {
                return (String identifier) -> identifier;
            }

            @Override
            public Function<String, Boolean> getQuasiReservedNameDetector() {
                return DEFAULT_QUASI_RESERVED_NAME_DETECTOR;
            }

            @Override
            public UnaliasedExpressionNameConverter getUnaliasedExpressionNameConverter() {
                // Unaliased expressions get an empty name whatever their arguments, unlike the
                // index-based names used by the Derby and Databricks contexts.
                return (s, i) -> "";
            }

            @Override
            public boolean isIgnoreCaseInSql() {
                // Teradata is the only context defined here that reports SQL case as ignored.
                return true;
            }

            @Override
            public DatabaseAsset buildSourceColumnDatabaseAsset(final DatabaseAsset targetDatabaseAsset,
                                                                final SourceColumn sourceColumn) {
                // The source column's schema name is treated as a database name. A new
                // DatabaseAsset is built only when that name is present and differs, ignoring
                // case, from the target database's name. Example: with target database SALES,
                // schema "sales" or a null schema returns the target itself, while schema "hr"
                // yields an asset with id and name "hr" that copies the target's context,
                // sub-context and location. sourceColumn must not be null.
                DatabaseAsset sourceColumnDatabase = targetDatabaseAsset;
                if (sourceColumn.getSchemaName() != null &&
                    !sourceColumn.getSchemaName().equalsIgnoreCase(targetDatabaseAsset.getName())) {
                    // The database of this source column is NOT the same as the target column's database.
                    // We'll need to conjure up a database for the source column.
                    sourceColumnDatabase = DatabaseAsset.builder()
                                                       .context(targetDatabaseAsset.getContext())
                                                       .subContext(targetDatabaseAsset.getSubContext())
                                                       .id(sourceColumn.getSchemaName())
                                                       .name(sourceColumn.getSchemaName())
                                                       .location(targetDatabaseAsset.getLocation())
                                                       .build();
                }
                // The result is either the caller's own target object or a freshly built asset. A
                // new asset is built on every call, so repeated calls for the same schema return
                // separate objects.
                return sourceColumnDatabase;
            }

        }  // end class JdbcCollectorContext.Factory.TeradataCollectorContext

    }  // end class JdbcCollectorContext.Factory

}  // end interface JdbcCollectorContext
