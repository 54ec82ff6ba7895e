/*
 * Harvests Oracle catalog metadata into an RDF catalog model by overriding the hooks of a generic
 * JDBC collector. It covers tables, columns, keys, view and materialized view SQL, table and
 * column comments, packages, synonyms, functions and procedures, and lineage between them. Most
 * queries try a DBA_* data dictionary view first and fall back to the matching ALL_* view, either
 * when the DBA query throws or when a one-row probe in hasAccessToView fails. Routines are read
 * from one joined PROCEDURES/ARGUMENTS query and given specific names of the form
 * name_objectId_subprogramId, which dependency and synonym handling later rebuild so that IRIs
 * coincide. Package bodies are cut into routines by a regex, and overloads are settled against
 * ARGUMENTS rows; every step adds triples to the shared model returned by getCatalogModel.
 */
package org.garvora.collectors.oracle;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.slf4j.Slf4j;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageTypeEnum;
import org.garvora.KosTerms;
import org.garvora.OracleKosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollector;
import org.garvora.collectors.jdbc.ConnectionFactory;
import org.garvora.collectors.jdbc.DatabaseAsset;
import org.garvora.collectors.jdbc.DefaultJdbcIriMintFactory;
import org.garvora.collectors.jdbc.JdbcDialect;
import org.garvora.collectors.jdbc.JdbcIriMint;
import org.garvora.collectors.jdbc.ResilientConnection;
import org.garvora.collectors.jdbc.oracle.OracleUtil;
import org.garvora.collectors.jdbc.parsing.ParsedSelect;
import org.garvora.collectors.jdbc.parsing.PreProcessor;
import org.garvora.collectors.jdbc.parsing.SqlParser;

/**
 * Oracle jdbc and lineage collector implementation.
 */
@Slf4j
public class OracleCollector extends AbstractJdbcCollector<OracleConfig> {

   /**
    * Maps the DATA_TYPE of a function's return argument to a DatabaseMetaData function result
    * constant. A null value gives functionResultUnknown, "TABLE" or "PL/SQL TABLE" gives
    * functionReturnsTable, and any other non-null value gives functionNoTable. For example,
    * "NUMBER" becomes functionNoTable. The match is exact and case-sensitive. fetchFunctions
    * passes this mapper to fetchOracleProcedures, which narrows the Integer to a short.
    */
   private static final Function<String, Integer> functionTypeProducer = (s) -> {
      int type = DatabaseMetaData.functionResultUnknown;
      if (s != null)
      {
         if (Set.of("TABLE", "PL/SQL TABLE").contains(s))
         {
            type = DatabaseMetaData.functionReturnsTable;
         }
         else {
            type = DatabaseMetaData.functionNoTable;
         }
      }
      return type;
   };

   /**
    * Used only by collectExtendedSynonymMetadata to build a JdbcIriMint on catalogModel; every
    * other harvest method receives its mint as a parameter.
    */
   private final JdbcIriMint.Factory jdbcMintFactory = new DefaultJdbcIriMintFactory();

   /**
    * Relies on the superclass defaults for the connection factory and metrics.
    */
   public OracleCollector() {
      super();
   }

   public OracleCollector(ConnectionFactory connectionFactory, @NonNull MetricRegistry metrics) {
      super(connectionFactory, metrics);
   }

   /** {@inheritDoc} */
   @Override
   public JdbcDialect getJdbcDialect() {
      // A fresh anonymous dialect is built on every call. It classifies Oracle's generic numeric
      // types by their scale rather than by name alone.
      return new JdbcDialect() {
         private final Set<String> numericTypeNames = Set.of("DECIMAL", "NUMERIC", "NUMBER");

         @Override
         public boolean isIntegral(String typeName, int decimalDigits) {
            boolean ret;
            // typeName must be non-null because toUpperCase is called on it. Example: a NUMBER
            // column with decimalDigits 0 is integral here. NUMBER(10,2) has decimalDigits 2, so
            // it falls through to the default rule, which decides from the name sets below.
            if (numericTypeNames.contains(typeName.toUpperCase())
                  && decimalDigits == 0) {
               ret = true;
            }
            else {
               ret = JdbcDialect.super.isIntegral(typeName, decimalDigits);
            }
            return ret;
         }

         @Override
         public boolean isFractional(String typeName, int decimalDigits) {
            boolean ret;
            // Any non-zero scale counts, negative scales included. NUMBER(10,2) with decimalDigits
            // 2 returns true here, while NUMBER with scale 0 is handed to the default rule.
            if (numericTypeNames.contains(typeName.toUpperCase())
                  && decimalDigits != 0) {
               ret = true;
            }
            else {
               ret = JdbcDialect.super.isFractional(typeName, decimalDigits);
            }
            return ret;
         }

         /** {@inheritDoc} */
         @Override
         public Set<String> getIntegralTypes() {
            // NUMBER is absent from both the integral and fractional sets, so whether it is
            // integral or fractional is decided only by the scale checks in isIntegral and
            // isFractional.
            return Set.of("SMALLINT", "INT", "INTEGER");
         }

         /** {@inheritDoc} */
         @Override
         public Set<String> getFractionalTypes() {
            return Set.of("FLOAT", "REAL", "DOUBLE PRECISION", "DECIMAL", "NUMERIC");
         }

         /** {@inheritDoc} */
         @Override
         public Set<String> getStringTypes() {
            return Set.of("CHAR", "VARCHAR", "NCHAR", "NVARCHAR", "VARCHAR2", "NVARCHAR2");
         }

         @Override
         public String getDoublePrecisionTypeName() {
            return "FLOAT";
         }

         @Override
         public String createQualifiedTableName(String databaseName, String databaseSchema, String tableName) {
            // In Oracle, databases are equivalent to Schemas, so just use the schema name as a prefix on the table.
            return quoteId(databaseSchema, tableName);
         }

         // The percentage is inserted as is. For example, samplePercent 10 produces "SAMPLE (10)".
         @Override
         public String generateSamplingString(int targetSampleSize, int samplePercent) {
            // Only the sample percentage is used; the target sample size is ignored.
            return "SAMPLE (" + samplePercent + ")";
         }
      };
   }

   @Override
   public String generateJdbcUrl(OracleConfig config, String dbName) {
      // The database name, SID mode flag and timezone-as-region flag are all handed to OracleUtil,
      // which decides how dbName appears in the URL.
      return OracleUtil.makeJdbcUrl(config.getHost(), config.getPort(), dbName, config.isOracleSidMode(), config.isOracleJdbcTimezoneAsRegion());
   }

   /** {@inheritDoc} */
   @Override
   public Resource getDatabaseType() {
      return KosTerms.DB_TYPE_ORACLE;
   }

   /** {@inheritDoc} */
   @Override
   protected Properties getConnectionProperties(OracleConfig config) {
      // Starts from the superclass properties, so every other connection setting is kept and only
      // the user entry may be rewritten.
      Properties properties = super.getConnectionProperties(config);

      //  connect as 'sys as sysdba' when the configured user is sys
      String user = properties.getProperty("user");
      // The check is exact and case-sensitive: "sys" becomes "sys as sysdba", while "SYS" and
      // every other user name pass through unchanged. A user property must be present, because
      // Properties does not accept null values in put.
      String usernameForConnection = "sys".equals(user) ? "sys as sysdba" : user;
      properties.put("user", usernameForConnection);

      return properties;
   }

   @Override
   protected Map<String, BaseTableMetadata> buildBaseTableMetadataMap(OracleConfig config, String databaseName, DatabaseMetaData databaseMetaData, String databaseSchema) {
      // Runs two independent passes, each on its own connection. The first builds name-to-metadata
      // entries from the table listing. The second reads materialized view names and re-types
      // matching entries, because Oracle reports materialized views with type TABLE. A failure in
      // one pass does not stop the other, and the map returned holds whatever was read.
      Map<String, BaseTableMetadata> tableMap = new HashMap<>();
      try (ResilientConnection resilientConnection = connect(config, databaseName);
           Statement s = resilientConnection.getConnection().createStatement()) {
         try (ResultSet tables = getTablesResultSet(databaseMetaData, s, databaseName, databaseSchema)) {
            // Entries are keyed by table name only. In the DBA_OBJECTS path rows arrive sorted by
            // type (TABLE, then SYNONYM, then VIEW), so an object sharing a name with an earlier
            // one replaces that earlier entry in the map.
            while(tables.next()) {
               BaseTableMetadata baseTableMetadata = BaseTableMetadata.builder()
                     .tableName(getMetadataResultSetString(tables, "TABLE_NAME"))
                     .parentTableSchemaName(getMetadataResultSetString(tables, "TABLE_SCHEM"))
                     .remarks(getMetadataResultSetString(tables, "REMARKS"))
                     .tableType(getMetadataResultSetString(tables, "TABLE_TYPE"))
                     .databaseName(databaseName)
                     .build();
               tableMap.put(baseTableMetadata.getTableName(), baseTableMetadata);
            }
         } catch (SQLException ex) {
            // A failed query or read is logged as a permissions warning and leaves the map with
            // the rows read so far. Connection failures are handled separately by the outer catch
            // through handleConnectionError.
            log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Permissions,
                  "An error occurred while attempting to retrieve the list of tables in schema " + databaseSchema + ".",
                  "Ensure the credentials used have adequate permissions to query ALL_OBJECTS and " +
                        "the user has SELECT permissions to any tables or views the collector should have access to.",
                  ex
            ), ex);
         }
      }
      catch (SQLException e) {
         handleConnectionError("Unable to fetch table metadata for schema " + databaseSchema + ".", e);
      }

      // Stays empty if the second connection or its query fails. In that case no entry is
      // re-typed, and materialized views remain catalogued as TABLE.
      List<String> materializedViewNames = new ArrayList<>();
      try (ResilientConnection resilientConnection = connect(config, databaseName);
           Statement s = resilientConnection.getConnection().createStatement()) {
         // The %s placeholder is left for getQueryResultSetFromViewsFallback, which fills it with
         // DBA_MVIEWS or ALL_MVIEWS. The schema name is inlined with its quotes doubled.
         final String mviewsQuery = "SELECT MVIEW_NAME FROM %s WHERE OWNER = '" + escapeLiteral(databaseSchema) + "'";
         try (ResultSet rs = getQueryResultSetFromViewsFallback(s, mviewsQuery, "DBA_MVIEWS", "ALL_MVIEWS")) {

            while (rs.next()) {
               materializedViewNames.add(rs.getString(1));
            }
         } catch(SQLException ex) {
            log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Permissions,
                  "An error occurred while attempting to retrieve materialized view names in schema " + databaseSchema + ".",
                  "Ensure the credentials used have adequate permissions to query ALL_MVIEWS. Without the ability to query this view, " +
                        "if there are any materialized views in this schema, they will be cataloged as tables because Oracle reports their type " +
                        "to be TABLE.", ex), ex);
         }
      } catch (SQLException e) {
         log.warn(logMessageHandler.handleErrorMessage("An error occurred while connecting to the database while attempting to retrieve materialized view names in schema " + databaseSchema + ".", e), e);
      }


      // computeIfPresent only touches names already in the table map. A materialized view name
      // that is not found there is ignored and does not create an entry.
      materializedViewNames.forEach(viewName -> {
         tableMap.computeIfPresent(viewName, (key, value) -> {
            value.setTableType("MATERIALIZED VIEW");
            return value;
         });
      });
      return tableMap;
   }

   /**
    * Returns rows with the column names of JDBC getTables (TABLE_SCHEM, TABLE_NAME, TABLE_TYPE,
    * REMARKS), so the caller reads either source the same way. REMARKS is always NULL on the
    * DBA_OBJECTS path; table comments are added later by collectExtendedTableMetadata.
    */
   private ResultSet getTablesResultSet(DatabaseMetaData databaseMetaData, Statement s, String databaseName, String databaseSchema) throws SQLException {
      ResultSet tables;
      try {
         // The schema name is used as a LIKE pattern with '/' as its escape character. Only TABLE,
         // SYNONYM and VIEW objects are listed.
         String query = """
               SELECT o.owner AS table_schem, o.object_name AS table_name, o.object_type AS table_type, NULL AS remarks
               FROM DBA_OBJECTS o
               WHERE o.owner LIKE '%s' ESCAPE '/'
               AND o.object_type IN ('TABLE', 'SYNONYM', 'VIEW') ORDER BY table_type, table_schem, table_name""".formatted(escapeLiteral(databaseSchema));
         tables = s.executeQuery(query);
      } catch (SQLException e) {
         log.debug("Unable to query the DBA_OBJECTS Oracle static data dictionary view to fetch table metadata, " +
               "for schema {}. The collector will continue by using the default driver implementation to fetch tables " +
               "instead. To use DBA_OBJECTS, ensure the credentials have SELECT permissions for this view and run again. " +
               "Error message: {}.",
               databaseSchema, e.getMessage() != null ? e.getMessage().trim() : "no message provided");
         // The fallback ignores Statement s and uses the driver's getTables with all table names
         // and types for the schema. Its row order and type names come from the driver.
         tables = databaseMetaData.getTables(getMetadataDatabasePatternValue(databaseName), databaseSchema, null, null);
      }
      return tables;
   }

   /**  {@inheritDoc} */
   @Override
   protected Map<String, List<ColumnMetadata>> buildTableColumnMap(String databaseName, ResilientConnection connection, DatabaseAsset databaseAsset, String databaseSchema) {
      // Reuses the caller's connection instead of opening a new one. Columns are grouped into
      // per-table lists in result-set order. A failure while querying gives a warning and whatever
      // was grouped so far. A failure in getMetaData goes to handleConnectionError and returns an
      // empty map.
      Map<String, List<ColumnMetadata>> tableColumnMap = new HashMap<>();
      try {
         DatabaseMetaData databaseMetaData = connection.getConnection().getMetaData();
         // The timer context is closed with the resources, so the "buildTableColumnMap" timer
         // covers the query and the whole loop.
         try (Timer.Context ignored = timer("buildTableColumnMap");
              Statement s = connection.getConnection().createStatement();
              ResultSet columns = OracleUtil.getColumnsResultSet(databaseMetaData, s, databaseSchema, null)) {
            while(columns.next()) {
               ColumnMetadata columnMetadata = getColumnMetadata(columns);
               // Creates the list the first time a table name is seen. Each later column of that
               // table is appended in the order the result set returns it.
               List<ColumnMetadata> tableColumnList = tableColumnMap.computeIfAbsent(columnMetadata.getTableName(), k -> new ArrayList<>());
               tableColumnList.add(columnMetadata);
            }
         } catch (SQLException e) {
            log.warn(logMessageHandler.handleErrorMessage(String.format("An error occurred fetching columns from database metadata " +
                  "for schema %s. No columns will be cataloged for this schema.", databaseSchema), e), e);
         }
      }
      catch(SQLException e) {
         handleConnectionError(String.format("Unable to catalog columns for schema %s.", databaseSchema), e);
      }
      return tableColumnMap;
   }

   /**  {@inheritDoc} */
   @Override
   protected ResultSet getPrimaryKeysResultSet(Statement s, DatabaseMetaData databaseMetaData, String databaseName, String schemaName, String tableName) throws SQLException {
      // Aliases match the column names of JDBC getPrimaryKeys. The four placeholders are, in
      // order: the constraint-columns view, the constraints view, an optional table filter, and
      // the schema LIKE pattern. The \s escapes keep the trailing spaces that a text block would
      // otherwise strip.
      final String query = """
            SELECT NULL AS table_cat,
                   c.owner AS table_schem,
                   c.table_name,
                   c.column_name,
                   c.position AS key_seq,
                   c.constraint_name AS pk_name
            FROM %s c, %s k
            WHERE k.constraint_type = 'P'
              %s
              AND k.owner like '%s' escape '/'
              AND k.constraint_name = c.constraint_name\s
              AND k.table_name = c.table_name\s
              AND k.owner = c.owner\s
            ORDER BY column_name
            """;

      ResultSet pks;
      try {
         // A non-null tableName adds a filter such as " AND k.table_name = 'EMP'". A null
         // tableName adds nothing, so the query returns primary keys for every table in the
         // schema. That is the mode supportsSchemaLevelKeyHarvesting allows.
         String dbaQuery = query.formatted("DBA_CONS_COLUMNS", "DBA_CONSTRAINTS", tableName != null ? " AND k.table_name = '" + escapeLiteral(tableName) + "'" : "", escapeLiteral(schemaName));
         pks = s.executeQuery(dbaQuery);
      } catch(SQLException e) {
         log.debug("Unable to query the DBA_CONS_COLUMNS and DBA_CONSTRAINTS Oracle static data dictionary views, " +
               "for schema {}. The collector will use ALL_CONS_COLUMNS and ALL_CONSTRAINTS to fetch " +
               "primary keys instead. To use DBA_CONS_COLUMNS and " +
               "DBA_CONSTRAINTS, ensure the credentials have SELECT permissions for these views and run again. " +
               "Error message: {}.",
               schemaName, e.getMessage() != null ? e.getMessage().trim() : "no message provided");
         // Any SQLException from the DBA attempt leads to a retry with ALL_CONS_COLUMNS and
         // ALL_CONSTRAINTS on the same statement. An error in this second query propagates to the
         // caller.
         String dbaQuery = query.formatted("ALL_CONS_COLUMNS", "ALL_CONSTRAINTS", tableName != null ? " AND k.table_name = '" + escapeLiteral(tableName) + "'" : "", escapeLiteral(schemaName));
         pks = s.executeQuery(dbaQuery);
      }
      return pks;
   }

   /**  {@inheritDoc} */
   @Override
   protected ResultSet getForeignKeysResultSet(Statement s, DatabaseMetaData databaseMetaData, String database, String schemaName, String tableName) throws SQLException {
      // Pairs each foreign key constraint (type R) with the primary key it references (type P),
      // matching columns by position. The decode for delete_rule maps CASCADE to 0, SET NULL to 2
      // and anything else to 1, which are the DatabaseMetaData importedKeyCascade,
      // importedKeySetNull and importedKeyRestrict values. Foreign keys that point at non-primary
      // constraints are excluded by the p.constraint_type filter.
      final String query = """
         SELECT NULL AS pktable_cat,
                p.owner as pktable_schem,
                p.table_name as pktable_name,
                pc.column_name as pkcolumn_name,
                NULL as fktable_cat,
                f.owner as fktable_schem,
                f.table_name as fktable_name,
                fc.column_name as fkcolumn_name,
                fc.position as key_seq,
                NULL as update_rule,
                decode (f.delete_rule, 'CASCADE', 0, 'SET NULL', 2, 1) as delete_rule,
                f.constraint_name as fk_name,
                p.constraint_name as pk_name,
                decode(f.deferrable,       'DEFERRABLE',5      ,'NOT DEFERRABLE',7      , 'DEFERRED', 6      ) deferrability\s
               FROM %s pc, %s p,
               %s fc, %s f
         WHERE f.owner = '%s'
              %s
              AND f.constraint_type = 'R'
              AND p.owner = f.r_owner
              AND p.constraint_name = f.r_constraint_name
              AND p.constraint_type = 'P'
              AND pc.owner = p.owner
              AND pc.constraint_name = p.constraint_name
              AND pc.table_name = p.table_name
              AND fc.owner = f.owner
              AND fc.constraint_name = f.constraint_name
              AND fc.table_name = f.table_name
              AND fc.position = pc.position
              ORDER BY pktable_schem, pktable_name, key_seq
         """;

      ResultSet fks;
      try {
         // The six arguments fill, in order: pc, p, fc, f, then the exact owner match (an equality
         // here, not a LIKE), then the optional table filter. A null tableName returns every
         // foreign key whose referencing table is in the schema.
         String dbaQueryString = query.formatted("DBA_CONS_COLUMNS", "DBA_CONSTRAINTS", "DBA_CONS_COLUMNS", "DBA_CONSTRAINTS", escapeLiteral(schemaName), tableName != null ? " AND f.table_name = '" + escapeLiteral(tableName) + "'" : "");
         fks = s.executeQuery(dbaQueryString);
      } catch (SQLException e) {
         log.debug("Unable to query the DBA_CONS_COLUMNS and DBA_CONSTRAINTS Oracle static data dictionary views, " +
               "for schema {}. The collector will use ALL_CONS_COLUMNS and ALL_CONSTRAINTS to fetch " +
               "foreign keys instead. To use DBA_CONS_COLUMNS and " +
               "DBA_CONSTRAINTS, ensure the credentials have SELECT permissions for these views and run again. " +
               "Error message: {}.",
               schemaName, e.getMessage() != null ? e.getMessage().trim() : "no message provided");
         String dbaQueryString = query.formatted("ALL_CONS_COLUMNS", "ALL_CONSTRAINTS", "ALL_CONS_COLUMNS", "ALL_CONSTRAINTS", escapeLiteral(schemaName), tableName != null ? " AND f.table_name = '" + escapeLiteral(tableName) + "'" : "");
         fks = s.executeQuery(dbaQueryString);
      }
      return fks;
   }

   /** {@inheritDoc} */
   @Override
   protected String getViewSql(OracleConfig config, String databaseName, BaseTableMetadata baseTableMetadata) {
      // Opens its own connection. The result is the TEXT column of the first matching row, or null
      // when no row matches or any SQLException occurs.
      String schemaName = baseTableMetadata.getParentTableSchemaName();
      String viewName[] = {baseTableMetadata.getTableName()};

      String ret = null;

      try (ResilientConnection resilientConnection = connect(config, databaseName);
           Statement s = resilientConnection.getConnection().createStatement()) {
         // OWNER and VIEW_NAME are compared exactly, so the names must be spelled as the data
         // dictionary stores them.
         final String sqlQuery = "SELECT TEXT FROM %s WHERE OWNER = '" + escapeLiteral(schemaName) + "' AND VIEW_NAME = '" + escapeLiteral(viewName[0]) + "'";
         try (ResultSet rs = getQueryResultSetFromViewsFallback(s, sqlQuery, "DBA_VIEWS", "ALL_VIEWS")) {
            if (rs.next()) {
               ret = rs.getString(1);
            } else {
               log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Lineage, "View " + viewName[0] + " not found in schema " + schemaName + "; no lineage information will be harvested for this view"));
            }
         }
      } catch (SQLException e) {
         // Two warnings are logged for one failure: one points at permissions, the other records
         // that lineage for this view is lost.
         log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Permissions,
               "An error occurred while attempting to retrieve view select SQL for view " + viewName[0] + " in schema " + schemaName + ".",
               "Ensure the credentials used have adequate permissions to query ALL_VIEWS. ",
               e));
         log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Lineage,
               "Unable to retrieve definition for view " + viewName[0] + " in schema " + schemaName + ". Unable to harvest lineage for this view.", null, e));
      }
      return ret;
   }

   /**
    * Retrieve the {@link #getViewSql(OracleConfig, String, BaseTableMetadata)} 'select' SQL statement for the
    * given {@link BaseTableMetadata} argument associated with a materialized view.  This extracts the
    * definition from the DBA_MVIEWS (or ALL_MVIEWS) data dictionary static view.
    *
    * @param config the current {@link OracleConfig} instance.
    * @param databaseName the name of the database used by the current database connection.
    * @param baseTableMetadata the {@link BaseTableMetadata} object.
    * @return Returns the {@link String} view definition select SQL or null if no records or an exception occurs.
    */
   @Override
   protected String getMaterializedViewSql(OracleConfig config, String databaseName, BaseTableMetadata baseTableMetadata) {
      // Works like getViewSql but reads the QUERY column of DBA_MVIEWS or ALL_MVIEWS, matched on
      // OWNER and MVIEW_NAME.
      String schemaName = baseTableMetadata.getParentTableSchemaName();
      String viewName = baseTableMetadata.getTableName();

      String ret = null;
      try (ResilientConnection resilientConnection = connect(config, databaseName);
           Statement s = resilientConnection.getConnection().createStatement()) {
         final String sqlQuery = "SELECT QUERY FROM %s WHERE OWNER = '" + escapeLiteral(schemaName) + "' AND MVIEW_NAME = '" + escapeLiteral(viewName) + "'";
         try (ResultSet rs = getQueryResultSetFromViewsFallback(s, sqlQuery, "DBA_MVIEWS", "ALL_MVIEWS")) {
            if (rs.next()) {
               ret = rs.getString(1);
            } else {
               log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Lineage,
                     "Materialized view " + viewName + " not found in schema " + schemaName + "; no lineage information will be harvested for this materialized view"));
            }
         }
      } catch (SQLException e) {
         log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Permissions,
               "An error occurred while attempting to retrieve view select SQL for materialized view " + viewName + " in schema " + schemaName + ".",
               "Ensure the credentials used have adequate permissions to query ALL_MVIEWS. ",
               e));
         log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Lineage,
               "Unable to retrieve definition for materialized view " + viewName + " in schema " + schemaName + ". Unable to harvest lineage for this materialized view.", null, e));
      }
      return ret;
   }

   @Override
   protected void collectExtendedTableMetadata(OracleConfig config,
                                               CollectorEnvironmentContext environmentContext,
                                               ResilientConnection connection,
                                               String databaseName,
                                               String databaseSchema,
                                               Map<String, BaseTableMetadata> tableMap) {
      // Probes DBA_TAB_COMMENTS once per call and reads every table comment of the schema from
      // whichever view is readable. Each comment is attached as a description to the table
      // resource held in tableMap. Names not present in the map are only logged.
      log.info(logMessageHandler.handleCollectorStatusMessage("Harvest oracle extended table metadata for the tables in schema: " + databaseSchema));

      try {
         Connection conn = connection.getConnection();
         // depending on the access level of the user account used to make the connection, some views might not be available
         boolean useDbaViews = hasAccessToView(connection, "DBA_TAB_COMMENTS");
         //  process table comments
         try (Statement statement = conn.createStatement()) {
            final String sqlQuery = "SELECT TABLE_NAME, COMMENTS FROM %s WHERE OWNER ='%s'".formatted(useDbaViews ? "DBA_TAB_COMMENTS" : "ALL_TAB_COMMENTS", escapeLiteral(databaseSchema));
            try (ResultSet rs = statement.executeQuery(sqlQuery)) {
               while (rs.next()) {
                  String tableName = rs.getString("TABLE_NAME");

                  // The lookup uses the dictionary's exact TABLE_NAME, so it succeeds only for
                  // tables that buildBaseTableMetadataMap put into the map under the same
                  // spelling.
                  BaseTableMetadata tableMetadata = tableMap.get(tableName);

                  if (tableMetadata != null) {
                     addNullableStringLiteralToModel(tableMetadata.getTableResource(), KosTerms.description, rs.getString("COMMENTS"));
                  } else {
                     log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Other, "Table " + tableName + " not found in schema " + databaseSchema + ". Cannot harvest table description."));
                  }
               }
            }
         }
         catch(SQLException e) {
            log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Other,
                  "An error occurred while fetching extended table metadata for schema " + databaseSchema + ". Cannot harvest table description.",
                  "See the log for more information.",
                  e));
         }
      }
      catch (SQLException e) {
         handleConnectionError("Unable to fetch extended table metadata for schema " + databaseSchema + ". Cannot harvest table description", e);
      }
   }

   @Override
   protected void collectExtendedColumnMetadata(OracleConfig config,
                                                CollectorEnvironmentContext context,
                                                ResilientConnection connection,
                                                String databaseName,
                                                String databaseSchema,
                                                Map<String, BaseTableMetadata> tableMap,
                                                Map<String, List<ColumnMetadata>> tableColumnMap) {
      log.info(logMessageHandler.handleCollectorStatusMessage("Harvest oracle extended column metadata for the tables and columns in schema: " + databaseSchema));
      // Column comments follow the same DBA-or-ALL choice as table comments; the probe result
      // decides which view harvestColumnDescriptions reads.
      boolean useDbaView = hasAccessToView(connection, "DBA_COL_COMMENTS");
      harvestColumnDescriptions(connection, useDbaView, databaseSchema, tableColumnMap);
   }

   @Override
   protected void postStandardSchemaConvert(OracleConfig config, JdbcIriMint jdbcMint, ResilientConnection connection, DatabaseAsset databaseAsset, String schemaName, Map<String, List<ColumnMetadata>> tableColumnMap) {
      // Runs after the standard schema conversion, so packages and their specifications are added
      // for the schema that has just been converted.
      harvestOraclePackages(config, jdbcMint, connection, databaseAsset, schemaName);
   }

   /**
    * {@inheritDoc} Returns {@link OracleKosTerms#OracleDatabaseFunction}.
    */
   @Override
   protected Resource getFunctionTypeResource() {
      return OracleKosTerms.OracleDatabaseFunction;
   }

   /**
    * {@inheritDoc} Returns {@link OracleKosTerms#OracleDatabaseStoredProcedure}.
    */
   @Override
   protected Resource getStoredProcedureTypeResource() {
      return OracleKosTerms.OracleDatabaseStoredProcedure;
   }

   /**
    * {@inheritDoc} Invokes {@link #fetchOracleProcedures(String, DatabaseMetaData, String, Function)} with a
    * procedure type of 'FUNCTION' and an appropriate procedure type transformer.
    */
   @Override
   protected List<DatabaseProcedure> fetchFunctions(DatabaseAsset databaseAsset, String databaseSchema, DatabaseMetaData databaseMetaData) throws SQLException {
      // Only rows whose computed OTYPE is FUNCTION are kept. Their result kind comes from
      // functionTypeProducer applied to the return argument's DATA_TYPE.
      return fetchOracleProcedures(databaseSchema, databaseMetaData, "FUNCTION", functionTypeProducer);
   }

   /**
    * {@inheritDoc} Invokes {@link #fetchOracleProcedures(String, DatabaseMetaData, String, Function)} with a
    * procedure type of 'PROCEDURE' and an appropriate procedure type transformer.
    */
   @Override
   protected List<DatabaseProcedure> fetchStoredProcedures(DatabaseAsset databaseAsset, String databaseSchema, DatabaseMetaData databaseMetaData) throws SQLException {
      // Only rows whose OTYPE is PROCEDURE are kept, and every one is given procedureNoResult
      // regardless of its DATA_TYPE.
      return fetchOracleProcedures(databaseSchema, databaseMetaData, "PROCEDURE", (s) -> DatabaseMetaData.procedureNoResult);
   }

   /** {@inheritDoc} */
   @Override
   protected void collectExtendedStoredProcedureMetadata(OracleConfig config, DatabaseAsset databaseAsset, String databaseSchema,
                                                         JdbcIriMint mint, ResilientConnection connection, List<DatabaseProcedure> procedures) {
      // The order of steps is: link package members to their packages, store source for standalone
      // procedures, then read package bodies to cut out definitions of package members. Each
      // access probe runs a query per call, and both results are passed down so later steps pick
      // DBA or ALL views consistently.
      log.info("Harvesting package - stored procedure relationships in schema " + databaseSchema);
      harvestProcedurePackageRelationships(config, databaseAsset, databaseSchema, mint, procedures, OracleKosTerms.containsStoredProcedure);
      // depending on the access level of the user account used to make the connection, some views might not be available
      boolean hasAccessToDbaSource = hasAccessToView(connection, "DBA_SOURCE");
      harvestDefinition(config, connection, databaseAsset, databaseSchema, mint, "PROCEDURE", procedures, hasAccessToDbaSource);
      boolean hasAccessToDbaArguments = hasAccessToView(connection, "DBA_ARGUMENTS");
      harvestOraclePackageBodies(config, databaseAsset, connection, databaseSchema, mint, procedures, "PROCEDURE", hasAccessToDbaSource, hasAccessToDbaArguments);
   }

   /** {@inheritDoc} */
   @Override
   protected void collectExtendedFunctionMetadata(OracleConfig config, DatabaseAsset databaseAsset, String databaseSchema,
                                                  JdbcIriMint mint, ResilientConnection connection, List<DatabaseProcedure> procedures) {
      // Follows the same three steps as the stored procedure pass, with FUNCTION as the dictionary
      // type and containsFunction as the package link.
      log.info("Harvesting package - function relationships in schema " + databaseSchema);
      harvestProcedurePackageRelationships(config, databaseAsset, databaseSchema, mint, procedures, OracleKosTerms.containsFunction);
      // depending on the access level of the user account used to make the connection, some views might not be available
      boolean hasAccessToDbaSource = hasAccessToView(connection, "DBA_SOURCE");
      harvestDefinition(config, connection, databaseAsset, databaseSchema, mint, "FUNCTION", procedures, hasAccessToDbaSource);
      boolean hasAccessToDbaArguments = hasAccessToView(connection, "DBA_ARGUMENTS");
      harvestOraclePackageBodies(config, databaseAsset, connection, databaseSchema, mint, procedures, "FUNCTION", hasAccessToDbaSource, hasAccessToDbaArguments);
   }

   /**
    * Collects synonyms defined in Oracle databases, into the catalog model.
    * @param config the current {@link OracleConfig} instance.
    * @param databaseAsset the current {@link DatabaseAsset} instance for this job.
    * @param databaseSchema the name of the database schema being harvested.
    * @param connection the {@link ResilientConnection} connection used by this collector instance
    */
   @Override
   protected void collectExtendedSynonymMetadata(OracleConfig config, DatabaseAsset databaseAsset, String databaseSchema, ResilientConnection connection) {
      log.info("Harvesting synonym in schema " + databaseSchema);
      // A new mint is built for each schema on the shared catalog model, using the configured IRI
      // base.
      JdbcIriMint mint = jdbcMintFactory.createMint(catalogModel, config.getIriBase());
      harvestOracleSynonyms(config, mint, connection, databaseAsset, databaseSchema);
   }

   //
   //  to connect the procedures to their respective packages
   //
   private void harvestProcedurePackageRelationships(OracleConfig config, DatabaseAsset databaseAsset, String databaseSchema,
                                                     JdbcIriMint mint, List<DatabaseProcedure> procedures,
                                                     Property relationshipProperty) {
      //  create an 'OracleIriMint' instance directly
      OracleIriMint oracleIriMint = new OracleIriMintFactory().createMint(getCatalogModel(), config.getIriBase());

      // Each element is cast to OracleDatabaseProcedure, so the list must come from
      // fetchOracleProcedures. The property is compared by identity: containsFunction coins
      // function IRIs, and any other property coins stored procedure IRIs. Both use the same
      // specific name as fetchOracleProcedures, so the link reaches the routine resource created
      // elsewhere.
      procedures.forEach(procedure -> {
         //  the 'specificName' is different for overloads of procedures of the same name
         String specificName = procedure.getSpecificName();
         //  only 'package-nested' procedures have a package name, so null should be expected
         String packageName = ((OracleDatabaseProcedure)procedure).getPackageName();
         if (packageName != null) {
            log.info("Procedure " + procedure.getName() + " (specific name " + specificName + ") found in package " + packageName);
            Resource procedureResource = relationshipProperty == OracleKosTerms.containsFunction
                    ? mint.coinFunctionUri(databaseAsset, databaseSchema, specificName)
                    : mint.coinStoredProcedureUri(databaseAsset, databaseSchema, specificName);
            Resource packageResource = oracleIriMint.coinPackageIri(databaseAsset, databaseSchema, packageName);
            //  OraclePackage -- relationshipProperty -> routine
            getCatalogModel().add(packageResource, relationshipProperty, procedureResource);
         }
      });
   }

   /**
    * Handles only routines with no package name; package members get their definitions from
    * harvestOraclePackageBodies. TEXT rows are appended in the order returned. The definition is
    * stored even when empty, but lineage is parsed only for a non-empty definition while lineage
    * is enabled. An SQLException for one routine is reported, and the loop moves on to the next
    * routine.
    */
   private void harvestDefinition(OracleConfig config, ResilientConnection connection, DatabaseAsset databaseAsset, String databaseSchema,
                                  JdbcIriMint mint, String oracleProcedureType,
                                  List<DatabaseProcedure> procedures, boolean hasAccessToDbaSource) {
      procedures.forEach(procedure -> {

         // If procedure is part of a package, skip it here
         OracleDatabaseProcedure procedureInfo = (OracleDatabaseProcedure) procedure;
         if (procedureInfo.getPackageName() == null) {
            log.info(logMessageHandler.handleCollectorStatusMessage("Harvesting definition for " + procedure.getName() + " of type " + oracleProcedureType + " in schema " + databaseSchema));
            StringBuilder procedureDefinition = new StringBuilder();

            try(Statement stmt = connection.getConnection().createStatement();
                ResultSet rs = stmt.executeQuery("SELECT TEXT FROM %s WHERE OWNER = '%s' AND NAME = '%s' AND TYPE = '%s'".formatted(hasAccessToDbaSource ? "DBA_SOURCE" : "ALL_SOURCE", escapeLiteral(databaseSchema), escapeLiteral(procedure.getName()), escapeLiteral(oracleProcedureType)))) {
               while (rs.next()) {
                  String text = rs.getString("TEXT");
                  // Null TEXT rows are skipped. Each carriage return becomes a line feed, so
                  // "\r\n" turns into "\n\n".
                  if (text != null) {
                     //  normalize carriage returns to line feeds
                     text = text.replace("\r", "\n");
                     procedureDefinition.append(text);
                  }
               }
               // Any type string other than PROCEDURE or FUNCTION reads the source but stores
               // nothing.
               if (oracleProcedureType.equals("PROCEDURE")) {
                  Resource procedureResource = mint.coinStoredProcedureUri(databaseAsset, databaseSchema, procedure.getSpecificName());
                  addNullableStringLiteralToModel(procedureResource, KosTerms.procedureDefinition, procedureDefinition.toString());
                  if (!procedureDefinition.toString().isEmpty() && !config.isDisableLineage()) {
                     collectStoredProcedureLineage(config, databaseAsset, databaseSchema, procedureDefinition.toString(), procedure.getName(), procedure.getSpecificName(), procedureResource, mint);
                  }
               }
               else if(oracleProcedureType.equals("FUNCTION")) {
                  Resource functionResource = mint.coinFunctionUri(databaseAsset, databaseSchema, procedure.getSpecificName());
                  addNullableStringLiteralToModel(functionResource, KosTerms.functionDefinition, procedureDefinition.toString());
                  if (!procedureDefinition.toString().isEmpty() && !config.isDisableLineage()) {
                     collectFunctionLineage(config, databaseAsset, databaseSchema, procedureDefinition.toString(), procedure.getName(), procedure.getSpecificName(), functionResource, mint);
                  }
               }
            }
            catch (SQLException e) {
               handleConnectionError("Unable to fetch definition for " + procedure.getName() + " of type " + oracleProcedureType + " in schema " + databaseSchema, e);
            }
         }
      });
   }

   @Override
   @VisibleForTesting
   protected void dryRun(OracleConfig config) {
      // Overridden only to widen visibility for tests; it adds nothing to the superclass
      // behaviour.
      super.dryRun(config);
   }
   
   /** {@inheritDoc} */
   @Override
   protected ParsedSelect parseViewSql(String viewDefinitionSql, SqlParser sqlParser) {
      //  parse the raw SQL of the view
      return sqlParser.parseSelectStatement(viewDefinitionSql);
   }

   /**
    * {@inheritDoc}.
    * Overrides to use the DBA_DEPENDENCIES (or ALL_DEPENDENCIES) static data dictionary view to resolve
    * dependencies between functions, stored procedures, tables and views.
    */
   @Override
   protected void collectDependenciesLineage(DatabaseAsset databaseAsset, String databaseSchema, JdbcIriMint mint, ResilientConnection connection) {
      // Works in two phases on one statement. First it maps each routine name to its specific name
      // and records names seen more than once. Then it reads dependency rows in which either side
      // is a function or procedure, resolves both sides to resources, and adds referencing
      // sourcedDataFrom referenced. It does so only when both sides resolve and neither name is
      // ambiguous.
      try {
         // Oracle does not make the procedure's parameters available with dependencies, so procedures are matched
         // by name only. Dependencies involving a name that has multiple overloads are skipped.
         Connection conn = connection.getConnection();

         Map<String, String> specificNameByNameMap = new HashMap<>();
         Set<String> ambiguousNames = new HashSet<>();

         try(Statement s = conn.createStatement();
             ResultSet functionsRs = getDependenciesResultSetWithFallback(s, databaseSchema)) {
            while (functionsRs.next()) {
               String objectName = functionsRs.getString("OBJECT_NAME");
               String childProcedureName = functionsRs.getString("PROCEDURE_NAME");
               int subprogramId = functionsRs.getInt("SUBPROGRAM_ID");
               int objectId = functionsRs.getInt("OBJECT_ID");

               String procedureName = childProcedureName != null ? childProcedureName : objectName;
               // Must match the format used in fetchOracleProcedures so that the coined IRIs
               // coincide. Example: standalone CALC with OBJECT_ID 5012 and SUBPROGRAM_ID 1 gives
               // "CALC_5012_1", and package member GET_X in object 7000 with subprogram 3 gives
               // "GET_X_7000_3".
               String specificName = procedureName + "_" + objectId + "_" + subprogramId;

               // The map keeps the first specific name seen for a name. Any repeat, whether an
               // overload or a same-named member of another package, marks the name ambiguous, and
               // every dependency involving it is then skipped.
               if (specificNameByNameMap.containsKey(procedureName)) {
                  ambiguousNames.add(procedureName);
               } else {
                  specificNameByNameMap.put(procedureName, specificName);
               }
            }
            // Passing "%s" as the first format argument keeps a placeholder for the fallback
            // helper, which substitutes DBA_DEPENDENCIES or ALL_DEPENDENCIES. Running a new query
            // on s closes functionsRs, so the name map must be complete before this call.
            try (ResultSet rs = getQueryResultSetFromViewsFallback(s, "SELECT REFERENCED_OWNER, REFERENCED_NAME, REFERENCED_TYPE, NAME, TYPE, OWNER FROM %s WHERE ((OWNER = '%s') OR (REFERENCED_OWNER = '%s')) AND ( TYPE IN ('FUNCTION', 'PROCEDURE') OR REFERENCED_TYPE IN ('FUNCTION', 'PROCEDURE') )".formatted("%s", escapeLiteral(databaseSchema), escapeLiteral(databaseSchema)), "DBA_DEPENDENCIES", "ALL_DEPENDENCIES")) {
               while (rs.next()) {
                  // with the Oracle driver, trying to get the value of one of these results can throw
                  // an exception when accessing the result set. To properly handle/log this disparity, use the
                  // general-purpose getMetadataResultSetString to wrap the calls, which allows us to log a warning
                  // and skip over the field in the result set that caused the problem while returning what we can.
                  String referencedObjectType = getMetadataResultSetString(rs, "REFERENCED_TYPE");
                  String referencingObjectType = getMetadataResultSetString(rs, "TYPE");
                  String referencingSchema = getMetadataResultSetString(rs, "OWNER");
                  String referencedSchema = getMetadataResultSetString(rs, "REFERENCED_OWNER");
                  String referencedObjectName = getMetadataResultSetString(rs, "REFERENCED_NAME");
                  String referencingObjectName = getMetadataResultSetString(rs, "NAME");

                  Resource referencingResource = null;
                  Resource referencedResource = null;

                  //  check the referenced type
                  if (Set.of("TABLE", "VIEW").contains(referencedObjectType)) {
                     // Table and view ends resolve directly by schema and name. Function and
                     // procedure ends resolve only through the specific-name map. Any other type,
                     // such as PACKAGE or SYNONYM, leaves the resource null, and the row is then
                     // skipped.
                     referencedResource = mint.coinTableUri(databaseAsset, referencedSchema, referencedObjectName);
                  } else if ("FUNCTION".equals(referencedObjectType)) {
                     String specificName = specificNameByNameMap.get(referencedObjectName);
                     if (specificName != null) {
                        referencedResource = mint.coinFunctionUri(databaseAsset, referencedSchema, specificName);
                     }
                  } else if ("PROCEDURE".equals(referencedObjectType)) {
                     String specificName = specificNameByNameMap.get(referencedObjectName);
                     if (specificName != null) {
                        referencedResource = mint.coinStoredProcedureUri(databaseAsset, referencedSchema, specificName);
                     }
                  }

                  //  check the referencing type
                  if (Set.of("TABLE", "VIEW").contains(referencingObjectType)) {
                     referencingResource = mint.coinTableUri(databaseAsset, referencingSchema, referencingObjectName);
                  } else if ("FUNCTION".equals(referencingObjectType)) {
                     String specificName = specificNameByNameMap.get(referencingObjectName);
                     if (specificName != null) {
                        referencingResource = mint.coinFunctionUri(databaseAsset, databaseSchema, specificName);
                     }
                  } else if ("PROCEDURE".equals(referencingObjectType)) {
                     String specificName = specificNameByNameMap.get(referencingObjectName);
                     if (specificName != null) {
                        referencingResource = mint.coinStoredProcedureUri(databaseAsset, databaseSchema, specificName);
                     }
                  }

                  // Ambiguity is checked only after both ends resolve, so the warning appears only
                  // for dependencies that would otherwise have produced a lineage triple.
                  if (referencedResource != null && referencingResource != null) {
                     if (ambiguousNames.contains(referencingObjectName) || ambiguousNames.contains(referencedObjectName)) {
                        log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Lineage,
                              "An overloaded procedure/function name was found in dependency between " + referencingObjectName + " in schema " +
                                    referencingSchema + " and " + referencedObjectName + " in schema " + referencedSchema + ". Oracle does not provide " +
                                    "specific identifiers for overloaded functions in the dependencies view, so unable to resolve dependencies " +
                                    "for functions or procedures with this name, skipping this dependency for lineage."));
                     } else {
                        log.info(logMessageHandler.handleCollectorStatusMessage("Identified Oracle procedure lineage relationship: " +
                              referencingSchema + "." + referencingObjectName + " sourced data from " + referencedSchema + "." + referencedObjectName));
                        getCatalogModel().add(referencingResource, KosTerms.sourcedDataFrom, referencedResource);
                     }
                  }
               }
            }
         } catch(SQLException ex) {
            log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Permissions,
                  "An error occurred while fetching Oracle procedure dependencies for schema " + databaseSchema,
                  "Ensure the credentials used have permissions to query the ALL_DEPENDENCIES view.",
                  ex));
            log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Lineage, "Unable to retrieve Oracle procedure depencencies " +
                  "for schema " + databaseSchema +", dependency lineage will not be harvested for functions " +
                  "and stored procedures in this schema.", null, ex));
         }
      }
      catch(SQLException ex) {
         log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Lineage,
               "Unable to harvest Oracle procedure lineage for schema " + databaseSchema + "an error occurred connecting to the database " +
                     "to retrieve the procedure dependencies.", "See the log for more information.", ex));
      }
   }


   /**
    * Reuses the classification of the procedures query. A row whose return argument exists
    * (DATA_LEVEL 0 and no ARGUMENT_NAME) is FUNCTION. Otherwise a package member is PROCEDURE, and
    * a standalone object keeps its OBJECT_TYPE. For example, a standalone procedure stays
    * PROCEDURE, while the package row itself is PACKAGE and is filtered out by the outer WHERE.
    */
   private ResultSet getDependenciesResultSetWithFallback(Statement statement, String schemaName) throws SQLException {
      // OTYPE classifies each entry as a function (it has a return argument), a procedure, or the object's own type;
      // only functions and procedures are kept.
      final String sql = """
            SELECT OBJECT_NAME, PROCEDURE_NAME, OBJECT_ID, SUBPROGRAM_ID, OTYPE
                FROM (SELECT P.OBJECT_NAME, P.PROCEDURE_NAME, P.OBJECT_ID, P.SUBPROGRAM_ID,
                    CASE WHEN a.object_id IS NULL THEN
                        CASE WHEN PROCEDURE_NAME IS NULL THEN
                            P.OBJECT_TYPE
                        ELSE
                            'PROCEDURE'
                        END
                    ELSE
                        'FUNCTION'
                    END AS OTYPE
            FROM %s P LEFT JOIN %s A ON (A.OBJECT_ID = P.OBJECT_ID AND A.SUBPROGRAM_ID = P.SUBPROGRAM_ID AND A.DATA_LEVEL = 0 AND A.ARGUMENT_NAME IS NULL)
            WHERE P.OBJECT_NAME IS NOT NULL AND P.OWNER='%s') WHERE OTYPE IN ('FUNCTION', 'PROCEDURE')
            """.trim();

      ResultSet ret;
      try {
         // The three placeholders are the procedures view, the arguments view, and the escaped
         // owner. An SQLException from the DBA attempt leads to a retry with the ALL_ views on the
         // same statement.
         ret = statement.executeQuery(sql.formatted("DBA_PROCEDURES", "DBA_ARGUMENTS", escapeLiteral(schemaName)));
      } catch (SQLException e) {
         log.debug("Unable to query DBA_PROCEDURES and DBA_ARGUMENTS. The collector will attempt to use " +
               "ALL_PROCEDURES AND ALL_ARGUMENTS views instead. To use DBA_PROCEDURES and DBA_ARGUMENTS, " +
               "ensure the credentials have SELECT permissions for these views and try again." +
               (e.getMessage() != null ? " Error message: " + e.getMessage().trim() : ""));
         ret = statement.executeQuery(sql.formatted("ALL_PROCEDURES", "ALL_ARGUMENTS", escapeLiteral(schemaName)));
      }
      return ret;
   }

   /**
    * Used for table rows and dependency rows alike. Any SQLException from reading the column is
    * logged as a warning and turned into null, so one unreadable field does not abort the loop;
    * callers must allow null values.
    */
   @Override
   protected String getMetadataResultSetString(ResultSet resultSet, String objectName) throws SQLException {
      String ret = null;
      // The Oracle driver may throw when the given object is absent from the result set or its metadata;
      // log a warning and return null instead.
      try {
         ret = resultSet.getString(objectName);
      } catch (SQLException e) {
         log.warn(logMessageHandler.handleWarningMessage("Caught Oracle driver exception " + e.getClass().getName() +
               " in attempting to get value of object " + objectName + " from a Oracle metadata result set. Returned value " +
               "will be null."));
      }
      return ret;
   }

   /**
    * Runs one query for all routines of the schema and keeps rows whose OTYPE equals the requested
    * type exactly, so PACKAGE rows and rows of the other routine kind are dropped. The statement
    * comes from the metadata's connection and is closed here. The returned list cannot be
    * modified.
    */
   private List<DatabaseProcedure> fetchOracleProcedures(String databaseSchema, DatabaseMetaData databaseMetaData,
                                                         String oracleProcedureType, Function<String, Integer> procedureTypeProducer) throws SQLException {
      List<DatabaseProcedure> ret = new ArrayList<>();
      try (Statement s = databaseMetaData.getConnection().createStatement();
           ResultSet rs = getProceduresResultSetWithFallback(s, databaseSchema)) {

         while (rs.next()) {
            String objectType = rs.getString("OTYPE");
            if (oracleProcedureType.equals(objectType)) {
               String objectName = rs.getString("OBJECT_NAME");
               String childProcedureName = rs.getString("PROCEDURE_NAME");
               int subprogramId = rs.getInt("SUBPROGRAM_ID");
               int objectId = rs.getInt("OBJECT_ID");

               String procedureName = childProcedureName != null ? childProcedureName : objectName;
               String specificName = procedureName + "_" + objectId + "_" + subprogramId;

               // For a package member, name is the member name and packageName is the package. For
               // a standalone routine, packageName is null. The Integer from the type mapper is
               // narrowed to a short for the superclass field.
               ret.add(OracleDatabaseProcedure.builder()
                     .name(procedureName) // if it's a package procedure, get the child
                     .specificName(specificName)
                     .packageName(rs.getString("PACKAGE_NAME"))
                     .typeString(rs.getString("DATA_TYPE"))
                     .type((short) procedureTypeProducer.apply(rs.getString("DATA_TYPE")).intValue())
                     .objectId(objectId)
                     .subprogramId(subprogramId)
                     .build());
            }
         }
      }
      return Collections.unmodifiableList(ret);
   }

   /**
    * Compared with the dependencies query, this one also returns the return argument's DATA_TYPE
    * and a PACKAGE_NAME. It applies no OTYPE filter, leaving the caller to filter. The IN_OUT
    * condition keeps rows with no joined argument or an OUT return argument.
    */
   private ResultSet getProceduresResultSetWithFallback(Statement statement, String schemaName) throws SQLException {
      // OTYPE is 'FUNCTION' for entries with a return argument, 'PROCEDURE' for other package members,
      // and the object's own type otherwise; PACKAGE_NAME is set only for package members.
      final String sql = """
             SELECT P.OBJECT_NAME, P.PROCEDURE_NAME, P.OBJECT_ID, P.SUBPROGRAM_ID, A.DATA_TYPE,
             CASE WHEN a.object_id IS NULL THEN
                 CASE WHEN PROCEDURE_NAME IS NULL THEN
                     P.OBJECT_TYPE
                 ELSE
                     'PROCEDURE'
                 END
             ELSE
                 'FUNCTION'
             END AS OTYPE,
             CASE WHEN PROCEDURE_NAME IS NOT NULL THEN
                     P.OBJECT_NAME
                 ELSE
                     NULL
                 END AS PACKAGE_NAME
             FROM %s P LEFT JOIN %s A ON (A.OBJECT_ID = P.OBJECT_ID AND A.SUBPROGRAM_ID = P.SUBPROGRAM_ID AND A.DATA_LEVEL = 0 AND A.ARGUMENT_NAME IS NULL)
             WHERE P.OBJECT_NAME IS NOT NULL AND (A.IN_OUT IS NULL OR A.IN_OUT='OUT') AND P.OWNER='%s'
             """.trim();

      // if the user doesn't have access to the DBA_* static data dictionary views, fall back to those with the ALL_* prefix.
      ResultSet ret;
      try {
         ret = statement.executeQuery(sql.formatted("DBA_PROCEDURES", "DBA_ARGUMENTS", escapeLiteral(schemaName)));
      } catch (SQLException e) {
         log.debug("Unable to query DBA_PROCEDURES and DBA_ARGUMENTS. The collector will attempt to use " +
               "ALL_PROCEDURES AND ALL_ARGUMENTS views instead. To use DBA_PROCEDURES and DBA_ARGUMENTS, " +
               "ensure the credentials have SELECT permissions for these views and try again." +
               (e.getMessage() != null ? " Error message: " + e.getMessage().trim() : ""));
         ret = statement.executeQuery(sql.formatted("ALL_PROCEDURES", "ALL_ARGUMENTS", escapeLiteral(schemaName)));
      }
      return ret;
   }

   /**
    * Each comment row is matched to the first column with the same name in that table's list, and
    * a description is added to that column's resource. A read failure for one column is logged,
    * and the loop continues. Rows for tables missing from the map log one warning per column row.
    */
   private void harvestColumnDescriptions(ResilientConnection connection, boolean useDbaView,
                                          String databaseSchema, Map<String, List<ColumnMetadata>> tableColumnMap) {
      // process column comments
      try {
         Connection conn = connection.getConnection();
         try (Statement statement = conn.createStatement()) {
            final String sqlQuery = "SELECT TABLE_NAME, COLUMN_NAME, COMMENTS FROM %s WHERE OWNER ='%s'".formatted(useDbaView ? "DBA_COL_COMMENTS" : "ALL_COL_COMMENTS", escapeLiteral(databaseSchema));
            try (ResultSet rs = statement.executeQuery(sqlQuery)) {
               while (rs.next()) {
                  String tableName = rs.getString("TABLE_NAME");
                  String columnName = rs.getString("COLUMN_NAME");

                  List<ColumnMetadata> columnMetadataList = tableColumnMap.get(tableName);
                  if (columnMetadataList != null) {
                     columnMetadataList.stream()
                           .filter(cm -> cm.getColumnName().equals(columnName))
                           .findFirst().ifPresent(columnMetadata -> {
                              try {
                                 addNullableStringLiteralToModel(columnMetadata.getColumnResource(), KosTerms.description, rs.getString("COMMENTS"));
                              } catch(SQLException e1) {
                                 log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Other,
                                       "An error occurred while fetching extended column metadata for schema: " + columnMetadata.getDatabaseSchema() +
                                             ". and table: "+ columnMetadata.getTableName() +
                                             ". Cannot harvest column description for column: " + columnMetadata.getColumnName() + ".",
                                       "See the log for more information.",
                                       e1));
                              }
                     });
                  } else {
                     log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Other,
                           "Table " + tableName + " not found in schema " + databaseSchema + ". Cannot harvest column " +
                                 "description for column: " + columnName + "."));
                  }
               }
            }
            catch(SQLException e) {
               log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Other,
                     "An error occurred while fetching extended column metadata for schema: " + databaseSchema +
                           ". Cannot harvest column description for columns in this schema .",
                     "See the log for more information.",
                     e));
            }
         }
      }
      catch (SQLException e) {
         handleConnectionError("Unable to fetch extended column metadata for schema " + databaseSchema + ". Cannot harvest column descriptions.", e);
      }
   }

   /**
    * For each PACKAGE object in the schema it creates a catalog record, a typed package resource
    * with localId and title, and a hasPackage link from the schema resource. It then harvests the
    * package specification. The DBA_SOURCE probe runs once per call, and its result is reused for
    * every package in the loop.
    */
   private void harvestOraclePackages(OracleConfig config, JdbcIriMint jdbcMint, ResilientConnection connection, DatabaseAsset databaseAsset, String schemaName) {
      try {
         Connection conn = connection.getConnection();
         Resource schemaResource = jdbcMint.coinDbSchemaUri(databaseAsset, schemaName);

         // create an instance directly
         OracleIriMint oracleIriMint = new OracleIriMintFactory().createMint(getCatalogModel(), config.getIriBase());

         // depending on the access level of the user account used to make the connection, some views might not be available
         boolean useDbaSourceView = hasAccessToView(connection, "DBA_SOURCE");

         // process oracle packages
         try (Statement statement = conn.createStatement()) {
            // Nested queries for specifications run on separate statements, so this result set
            // stays open while each package is processed.
            try (ResultSet rs = getQueryResultSetFromViewsFallback(statement, "SELECT OBJECT_NAME FROM %s WHERE object_type='PACKAGE' and OWNER='" + escapeLiteral(schemaName) + "'", "DBA_OBJECTS", "ALL_OBJECTS")) {
               while (rs.next()) {
                  String packageName = rs.getString("OBJECT_NAME");

                  Resource packageResource = oracleIriMint.coinPackageIri(databaseAsset, schemaName, packageName);

                  //  package catalog record
                  Resource packageRecordResource = oracleIriMint.coinPackageRecordResourceIri(config.getCatalogName(), databaseAsset, schemaName, packageName);
                  createCatalogRecord(packageRecordResource, packageResource);

                  //  resource representing the actual 'package'
                  getCatalogModel().add(packageResource, RDF.type, OracleKosTerms.OraclePackage);
                  getCatalogModel().add(packageResource, KosTerms.localId, packageName);
                  getCatalogModel().add(packageResource, KosTerms.title, packageName);
                  getCatalogModel().add(schemaResource, OracleKosTerms.hasPackage, packageResource);

                  //  process package definition
                  harvestOraclePackageSpecification(config, connection, databaseAsset, schemaName, packageName, useDbaSourceView);
               }
            } catch(SQLException e) {
               log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Other, "Exception encountered querying for Oracle packages"), e);
            }
         }
      }
      catch (SQLException e) {
         handleConnectionError("Unable to fetch Oracle package metadata", e);
      }
   }

   /**
    * Concatenates the PACKAGE source rows with carriage returns turned into line feeds. The
    * specification is added only when at least one non-null row was read. Failures are logged as
    * warnings without being rethrown, so the next package is still processed.
    */
   private void harvestOraclePackageSpecification(OracleConfig config, ResilientConnection connection, DatabaseAsset databaseAsset, String schemaName, String packageName, boolean useDbaSourceView) {
      // create an instance directly
      OracleIriMint oracleIriMint = new OracleIriMintFactory().createMint(getCatalogModel(), config.getIriBase());
      StringBuilder packageSpecification = new StringBuilder();

      try(Statement stmt = connection.getConnection().createStatement();
          ResultSet rs = stmt.executeQuery("SELECT TEXT FROM %s WHERE OWNER = '%s' AND NAME = '%s' AND TYPE = 'PACKAGE'".formatted(useDbaSourceView ? "DBA_SOURCE" : "ALL_SOURCE", escapeLiteral(schemaName), escapeLiteral(packageName)))) {

         while (rs.next()) {
            String text = rs.getString("TEXT");
            if (text != null) {
               //  normalize carriage returns to line feeds
               text = text.replace("\r", "\n");
               packageSpecification.append(text);
            }
         }
         if (!packageSpecification.isEmpty()) {
            Resource packageResource = oracleIriMint.coinPackageIri(databaseAsset, schemaName, packageName);
            getCatalogModel().add(packageResource, OracleKosTerms.packageSpecification, packageSpecification.toString());
         }
      }
      catch (SQLException e) {
         log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Other,
               "An error occurred while attempting to retrieve the package specification for package " + packageName + " in schema " + schemaName,
               "Ensure the credentials used have adequate permissions to query ALL_SOURCE. See the log for more information.", e));
      }
   }

   /**
    * For each synonym owned by the schema it adds a catalog record, a typed synonym resource with
    * localId and title, and a containsSynonym link from the schema. When the target object
    * resolves, it also adds target hasSynonym synonym. The DBA_PROCEDURES probe runs once per call
    * and is used for every function or procedure target.
    */
   private void harvestOracleSynonyms(OracleConfig config, JdbcIriMint jdbcMint, ResilientConnection connection, DatabaseAsset databaseAsset, String schemaName) {

      try {
         Connection conn = connection.getConnection();
         Resource schemaResource = jdbcMint.coinDbSchemaUri(databaseAsset, schemaName);

         OracleIriMint oracleIriMint = new OracleIriMintFactory().createMint(getCatalogModel(), config.getIriBase());

         // depending on the access level of the user account used to make the connection, some views might not be available
         boolean hasAccessToDbaProcedures = hasAccessToView(connection, "DBA_PROCEDURES");

         try (Statement statement = conn.createStatement()) {
            try (ResultSet rs = getSynonymResultSetWithFallback(statement, schemaName)) {
               while (rs.next()) {
                  String synonymName = rs.getString("synonym_name");
                  Resource synonymResource = jdbcMint.coinSynonymUri(databaseAsset,schemaName,synonymName);

                  //  synonym catalog record
                  Resource synonymRecordResource = jdbcMint.coinSynonymRecordUri(config.getCatalogName(), databaseAsset, schemaName, synonymName);
                  createCatalogRecord(synonymRecordResource, synonymResource);

                  //  resource representing the actual 'synonym'
                  getCatalogModel().add(synonymResource, RDF.type, KosTerms.DatabaseSynonym);
                  getCatalogModel().add(synonymResource, KosTerms.localId, synonymName);
                  getCatalogModel().add(synonymResource, KosTerms.title, synonymName);

                  //  add to the schema
                  getCatalogModel().add(schemaResource, KosTerms.containsSynonym, synonymResource);

                  Resource objectUriByType = getObjectUriByType(rs, databaseAsset, jdbcMint, oracleIriMint, connection, hasAccessToDbaProcedures);
                  if (objectUriByType != null) {
                     getCatalogModel().add(objectUriByType, KosTerms.hasSynonym, synonymResource);
                  }
               }
            } catch(SQLException e) {
               log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Other, "Exception encountered querying for Oracle synonyms"), e);
            }
         }
      }
      catch (SQLException e) {
         handleConnectionError("Unable to fetch synonym for schema " + schemaName + ".", e);
      }
   }

   /**
    * The inner join drops synonyms whose target is not listed in the objects view. A target
    * package appears there as both PACKAGE and PACKAGE BODY, giving two rows for one synonym. The
    * repeated triples leave the model unchanged, and the PACKAGE BODY row resolves to no target.
    */
   private ResultSet getSynonymResultSetWithFallback(Statement statement, String schemaName) throws SQLException {
      // From the 'synonyms' static data dictionary view, can't tell what a synonym refers to; join onto the DBA_OBJECTS objects view.
      ResultSet ret;
      try {
         ret = statement.executeQuery("""
            SELECT s.synonym_name, s.table_owner, s.table_name, o.object_type FROM DBA_SYNONYMS s JOIN
            DBA_OBJECTS o ON s.table_owner = o.owner AND s.table_name = o.object_name
            WHERE s.owner = '%s'""".formatted(escapeLiteral(schemaName)));
      } catch (SQLException e) {
         log.debug("Unable to query DBA_SYNONYMS and DBA_OBJECTS. The collector will attempt to use " +
               "ALL_SYNONYMS AND ALL_OBJECTS views instead. To use DBA_SYNONYMS and DBA_OBJECTS, " +
               "ensure the credentials have SELECT permissions for these views and try again." +
               (e.getMessage() != null ? "Error message: " + e.getMessage().trim() : ""));
         ret = statement.executeQuery("""
            SELECT s.synonym_name, s.table_owner, s.table_name, o.object_type FROM ALL_SYNONYMS s JOIN
            ALL_OBJECTS o ON s.table_owner = o.owner AND s.table_name = o.object_name
            WHERE s.owner = '%s'""".formatted(escapeLiteral(schemaName)));
      }
      return ret;
   }

   /**
    * Reads the current row without advancing it. Tables, views and materialized views share the
    * table IRI scheme, packages use the Oracle package IRI, and synonyms that point at synonyms
    * link to their synonym IRI. Any other type yields null.
    */
   private Resource getObjectUriByType(ResultSet rs, DatabaseAsset databaseAsset, JdbcIriMint jdbcIriMint,
                                       OracleIriMint oracleIriMint, ResilientConnection connection,
                                       boolean hasAccessToDbaProcedures) throws SQLException {
      String objectType = rs.getString("object_type");
      String objectSchema = rs.getString("table_owner");
      String objectName = rs.getString("table_name");

      Resource resource;
      switch (objectType) {
         case "TABLE","VIEW","MATERIALIZED VIEW" -> resource = jdbcIriMint.coinTableUri(databaseAsset, objectSchema, objectName);
         case "FUNCTION" -> resource = jdbcIriMint.coinFunctionUri(databaseAsset, objectSchema, getFunctionProcedureSpecificName(objectSchema, objectName, connection, hasAccessToDbaProcedures));
         case "PROCEDURE" -> resource = jdbcIriMint.coinStoredProcedureUri(databaseAsset, objectSchema, getFunctionProcedureSpecificName(objectSchema, objectName, connection, hasAccessToDbaProcedures));
         case "PACKAGE" -> resource = oracleIriMint.coinPackageIri(databaseAsset, objectSchema, objectName);
         case "SYNONYM" -> resource = jdbcIriMint.coinSynonymUri(databaseAsset, objectSchema, objectName);
         default -> resource = null;
      }
      return resource;
   }

   /**
    * Only the first matching row is used. The result has the same name_objectId_subprogramId form
    * as fetchOracleProcedures, for example "CALC_5012_1", and is null when nothing matches.
    */
   private String getFunctionProcedureSpecificName(String schemaName, String objectName, ResilientConnection connection,
                                                   boolean hasAccessToDbaProcedures) throws SQLException {
      String specificName = null;
      try(Statement statement = connection.getConnection().createStatement();
          ResultSet rs = statement.executeQuery("SELECT OBJECT_ID, SUBPROGRAM_ID FROM %s WHERE OWNER = '%s' AND OBJECT_NAME = '%s'".formatted(hasAccessToDbaProcedures ? "DBA_PROCEDURES" : "ALL_PROCEDURES", escapeLiteral(schemaName), escapeLiteral(objectName)))) {
         if (rs.next()) {
            specificName = objectName + "_" + rs.getInt("OBJECT_ID") + "_" + rs.getInt("SUBPROGRAM_ID");
         }
      }
      return specificName;
   }

   /**
    * Gathers distinct package names from the routines in first-seen order, reads each package
    * body, and extracts member definitions from it. Called once for procedures and once for
    * functions, so each body is read twice. A failure for one package is logged and the next
    * package is tried.
    */
   private void harvestOraclePackageBodies(OracleConfig config, DatabaseAsset databaseAsset,
                                           ResilientConnection connection, String databaseSchema, JdbcIriMint mint,
                                           List<DatabaseProcedure> routines, String oracleProcedureType,
                                           boolean hasAccessToDbaSource, boolean hasAccessToDbaArguments) {
      // create an instance directly
      OracleIriMint oracleIriMint = new OracleIriMintFactory().createMint(getCatalogModel(), config.getIriBase());
      // Collect all distinct package names, and process each package
      List<String> packageNames = routines.stream()
            .filter(routine -> ((OracleDatabaseProcedure) routine).getPackageName() != null)
            .map(routine -> ((OracleDatabaseProcedure) routine).getPackageName())
            .distinct()
            .toList();

      packageNames.forEach(packageName -> {
         StringBuilder packageBodyDefinition = new StringBuilder();

         try(Statement stmt = connection.getConnection().createStatement();
             ResultSet rs = stmt.executeQuery("SELECT TEXT FROM %s WHERE OWNER = '%s' AND NAME = '%s' AND TYPE = 'PACKAGE BODY'".formatted(hasAccessToDbaSource ? "DBA_SOURCE" : "ALL_SOURCE", escapeLiteral(databaseSchema), escapeLiteral(packageName)))) {

            // Fetch the package body definition (may be spread out over multiple rows here)
            while (rs.next()) {
               String text = rs.getString("TEXT");
               if (text != null) {
                  //  normalize carriage returns to line feeds
                  text = text.replace("\r", "\n");
                  packageBodyDefinition.append(text);
               }
            }

            if (!packageBodyDefinition.isEmpty()) {
               // Add the definition to the package body element in the model
               Resource packageResource = oracleIriMint.coinPackageIri(databaseAsset, databaseSchema, packageName);
               // Whichever pass reaches a package first creates its body node. A later pass sees
               // isImplementedBy already present and skips the node, but still extracts routine
               // definitions from the body text.
               if (!catalogModel.contains(packageResource, OracleKosTerms.isImplementedBy)) {
                  Resource packageBodyResource = getCatalogModel().createResource();
                  getCatalogModel().add(packageResource, OracleKosTerms.isImplementedBy, packageBodyResource);
                  getCatalogModel().add(packageBodyResource, RDF.type, OracleKosTerms.OraclePackageBody);
                  getCatalogModel().add(packageBodyResource, OracleKosTerms.packageBodyDefinition, packageBodyDefinition.toString());
               }

               collectRoutineDefinitionsFromPackage(config, databaseAsset, connection, databaseSchema, mint, packageName, packageBodyDefinition.toString(), routines, oracleProcedureType, hasAccessToDbaArguments);
            }
         }
         catch (SQLException e) {
            log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Lineage,
                  "An error occurred while attempting to retrieve package body SQL definitions in schema " + databaseSchema + ". Unable to " +
                        "retrieve definitions or lineage for functions declared in packages.",
                  "Ensure the credentials used have adequate permissions to query ALL_SOURCE.",
                  e));
         }
      });
   }

   private void collectRoutineDefinitionsFromPackage(OracleConfig config, DatabaseAsset databaseAsset,
                                                     ResilientConnection connection, String databaseSchema, JdbcIriMint mint,
                                                     String packageName,
                                                     String packageDefinition, List<DatabaseProcedure> routines,
                                                     String oracleProcedureType, boolean hasAccessToDbaArguments) {

      // The regex extraction runs once per package, and the resulting list is shared by all
      // routines of that package.
      List<DatabaseRoutine> extractedRoutines = extractRoutinesFromPackageBody(packageDefinition);

      // Routines from other packages and standalone routines are passed over. Names are compared
      // with the upper-cased names from extraction, so a dictionary name stored in a different
      // case would find no match.
      routines.forEach(routine -> {
         // Make sure this procedure belongs in the current package
         if (((OracleDatabaseProcedure) routine).getPackageName() != null &&
               ((OracleDatabaseProcedure) routine).getPackageName().equals(packageName)) {

            // Find the routine in the extracted routine list
            List<DatabaseRoutine> matchingRoutines = extractedRoutines.stream()
                  .filter(extractedRoutine -> extractedRoutine.getName().equals(routine.getName()))
                  .toList();


            if (matchingRoutines.isEmpty()) {
               log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Lineage,
                     "Unable to find definition for routine " + routine.getName() + " in package " + packageName + ". Lineage will not be cataloged for this routine. A problem may have occurred " +
                           "while determining the routine definition from the package definition: " + packageDefinition));
            } else {
               // More than one routine may match the name since Oracle supports overloaded routines
               // with differing parameters.

               DatabaseRoutine foundRoutine = null;
               // Disambiguate by comparing the parsed parameters and return type with the queried ones
               if (matchingRoutines.size() > 1) {
                  // The dictionary's arguments are fetched only when a name is overloaded. A
                  // candidate survives only if its parameter list and return type both match, and
                  // exactly one survivor is required.
                  List<ParameterDetail> parameters = getArgumentsForDatabaseRoutine(databaseSchema, connection, routine.getName(), ((OracleDatabaseProcedure) routine).getObjectId(), ((OracleDatabaseProcedure) routine).getSubprogramId(), hasAccessToDbaArguments);
                  List<DatabaseRoutine> finalMatches = matchingRoutines.stream()
                        .filter(extractedRoutine -> parametersMatch(extractedRoutine.getParameters(), parameters) &&
                              returnTypeMatches(extractedRoutine, routine))
                        .toList();
                  if (finalMatches.size() != 1) {
                     log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Lineage,
                           "Unable to resolve the SQL definitions for routine " + routine.getName() + " in package " +
                                 packageName + ", lineage will not be parsed for this routine."));
                  } else {
                     foundRoutine = finalMatches.get(0);
                  }
               } else {
                  foundRoutine = matchingRoutines.get(0);
               }
               if (foundRoutine != null) {
                  // The switch has no default, so any other type string finds a routine and stores
                  // nothing.
                  switch (oracleProcedureType) {
                     case "FUNCTION" -> {
                        // Harvest the function definition
                        log.info(logMessageHandler.handleCollectorStatusMessage("Harvesting definition for function " + routine.getName() + " in schema " + databaseSchema + " and package " + packageName));
                        addNullableStringLiteralToModel(routine.getResource(), KosTerms.functionDefinition, foundRoutine.getDefinition());
                        // harvest lineage for the function
                        if (!config.isDisableLineage()) {
                           // The parsed routine name is passed together with the dictionary's
                           // specific name, so lineage attaches to the IRI of this particular
                           // overload.
                           collectFunctionLineage(config, databaseAsset, databaseSchema, foundRoutine.getDefinition(), foundRoutine.getName(), routine.getSpecificName(), routine.getResource(), mint);
                        }
                     }
                     case "PROCEDURE" -> {
                        log.info(logMessageHandler.handleCollectorStatusMessage("Harvesting definition for procedure " + routine.getName() + " in schema " + databaseSchema + " and package " + packageName));
                        addNullableStringLiteralToModel(routine.getResource(), KosTerms.procedureDefinition, foundRoutine.getDefinition());
                        if (!config.isDisableLineage()) {
                           collectStoredProcedureLineage(config, databaseAsset, databaseSchema, foundRoutine.getDefinition(), foundRoutine.getName(), routine.getSpecificName(), routine.getResource(), mint);
                        }
                     }
                  }
               }
            }
         }
      });
   }

   /**
    * Reads the named arguments of one subprogram; the return value has no ARGUMENT_NAME and is
    * excluded. PL/SQL data types are replaced by PLS_TYPE, for example "PL/SQL BOOLEAN" becomes
    * "BOOLEAN". On an SQLException the arguments read so far are returned.
    */
   private List<ParameterDetail> getArgumentsForDatabaseRoutine(String databaseSchema, ResilientConnection connection,
                                                                String routineName, int objectId, int subProgramId,
                                                                boolean hasAccessToDbaArguments) {
      List<ParameterDetail> arguments = new ArrayList<>();
      try {
         Connection conn = connection.getConnection();
         try (Statement statement = conn.createStatement()) {
            try (ResultSet rs = statement.executeQuery("SELECT ARGUMENT_NAME, DATA_TYPE, PLS_TYPE FROM %s WHERE OWNER ='%s' AND OBJECT_ID=%d AND SUBPROGRAM_ID=%d AND ARGUMENT_NAME IS NOT NULL".formatted(hasAccessToDbaArguments ? "DBA_ARGUMENTS" : "ALL_ARGUMENTS", escapeLiteral(databaseSchema), objectId, subProgramId))) {
               while (rs.next()) {
                  String argumentName = rs.getString("ARGUMENT_NAME");
                  String dataType = rs.getString("DATA_TYPE");
                  if (dataType != null) {
                     if (dataType.startsWith("PL/SQL")) {
                        dataType = rs.getString("PLS_TYPE");
                     }
                  }
                  arguments.add(ParameterDetail.builder().name(argumentName).type(dataType).build());
               }
            }
         }
      }
      catch(SQLException e) {
         log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Lineage,
               "An error occurred while fetching arguments for schema " + databaseSchema + " and function or procedure " +
                     routineName + ". Not able to properly parse lineage for this function or procedure.",
               "See the log for more information.",
               e));
      }

      return arguments;
   }

   /**
    * Strips SQL comments first so that commented-out code cannot match. The regex then finds
    * successive non-overlapping routines. Example: "FUNCTION add_one(x IN NUMBER) RETURN NUMBER IS
    * BEGIN RETURN x+1; END add_one;" gives name ADD_ONE, type FUNCTION, parameters ["X IN
    * NUMBER"], return type NUMBER, and the whole match as the definition.
    */
   @VisibleForTesting
   List<DatabaseRoutine> extractRoutinesFromPackageBody(String packageBodySql) {
      List<DatabaseRoutine> routines = new ArrayList<>();

      // Remove SQL comments (single-line and multi-line) to avoid interference with regex
      String cleanedSql = PreProcessor.removeSqlComments(packageBodySql);

      // Matches a function or procedure from its declaration through its terminating END;
      String patternString = "(?i)(?:(?<=^)|(?<=\\s))\\b(?<type>FUNCTION|PROCEDURE)\\s+(?<name>\\w+)\\s*(\\((?<arguments>[^)]*)\\))?\\s*(RETURN\\s+" +
            "(?<returnType>[^;\\s]+))?.*?BEGIN.*?\\bEND\\s*(\\s+\\2\\s*)?;";

      // The keyword must sit at the start or after whitespace, and the argument list may not
      // contain ')'. The lazy match ends at the first END followed directly by ';' or by the
      // routine's own name and ';'. Under (?i) the \2 back-reference ignores case, and "END IF;"
      // or "END LOOP;" do not end a match.
      Pattern routinePattern = Pattern.compile(patternString, Pattern.DOTALL);
      Matcher routineMatcher = routinePattern.matcher(cleanedSql);

      // find() resumes after the previous match, so each matched region contributes exactly one
      // routine.
      while (routineMatcher.find()) {
         String type = routineMatcher.group("type");
         String name = routineMatcher.group("name");
         String arguments = routineMatcher.group("arguments");
         String returnType = routineMatcher.group("returnType");
         String body = routineMatcher.group();

         if (name != null && type != null && body != null) {
            routines.add(DatabaseRoutine.builder()
                  .name(name.toUpperCase())
                  .type(type.toUpperCase())
                  .definition(body)
                  .parameters(parseParametersFromDefinition(arguments))
                  .returnType(returnType != null ? returnType.toUpperCase() : null)
                  .build());
         }
      }
      return routines;
   }

   /**
    * queryToRun must contain exactly one %s placeholder, which receives the view name, and any
    * other '%' has to be doubled for String.formatted. An SQLException from the DBA form leads to
    * one retry with the ALL form on the same statement. An error from that retry propagates.
    */
   private ResultSet getQueryResultSetFromViewsFallback(Statement s, String queryToRun, String dbaViewName, String allViewName) throws SQLException {
      ResultSet ret;
      try {
         ret = s.executeQuery(queryToRun.formatted(dbaViewName));
      } catch (SQLException e ) {
         log.debug("Unable to query {}. The collector will attempt to use {} instead. To use {}, " +
               "ensure the credentials have SELECT permissions for this view and try again. Error message: {}.",
               dbaViewName, allViewName, dbaViewName,
               e.getMessage() != null ? e.getMessage().trim() : "no message provided");
         ret = s.executeQuery(queryToRun.formatted(allViewName));
      }
      return ret;
   }

   // Escapes a value for use inside a single-quoted SQL string literal by doubling embedded quotes.
   private static String escapeLiteral(String value) {
      // Example: O'BRIEN becomes O''BRIEN. A null stays null, and String.formatted then writes it
      // as the text "null".
      return value == null ? null : value.replace("'", "''");
   }

   // Checks whether the given view can be queried by running a single-row query against it.
   private boolean hasAccessToView(ResilientConnection connection, String viewName) {
      boolean ret;
      // ROWNUM = 1 keeps the probe to a single row. Only whether the query runs matters; the
      // result set is opened and then closed by try-with-resources.
      final String checkQuery = "SELECT 1 FROM %s WHERE ROWNUM = 1".formatted(viewName);
      try (Statement statement = connection.getConnection().createStatement();
           ResultSet resultSet = statement.executeQuery(checkQuery)) {
         ret = true;
      } catch (SQLException e) {
         log.debug("The user does not have access to {}. The collector will continue and use the ALL_* static data " +
               "dictionary version of the view instead. To use {}, ensure the credentials have SELECT permissions " +
               "for this view and try again. Error message: {}.",
               viewName, viewName, e.getMessage() != null ? e.getMessage().trim() : "no message provided");
         // Any SQLException counts as no access, so a failure unrelated to permissions also
         // switches callers to the ALL_* view.
         ret = false;
      }
      return ret;
   }

   /**
    * Splits the raw argument text on commas, then trims and upper-cases each piece. Example: "a IN
    * NUMBER, b VARCHAR2" gives ["A IN NUMBER", "B VARCHAR2"]. A null argument group, meaning no
    * parentheses, gives an empty list.
    */
   private List<String> parseParametersFromDefinition(String parameters) {
      // It's exceedingly difficult to create a regex to match the pattern of argument names and data types. Attempts
      // to use a regex resulted in different patterns matched or missed for various parameters. Instead, it's much
      // easier just to use split function then do further parsing outside of the regex.
      return parameters != null ? Arrays.stream(parameters.split(","))
            .map(arg -> arg.trim().toUpperCase())
            .collect(Collectors.toList()) : Collections.emptyList();
   }

   /**
    * Compares the two lists position by position after requiring equal sizes, so two empty lists
    * match. Example: queried X with type NUMBER accepts "X IN NUMBER", "X NUMBER" and "X IN OUT
    * NOCOPY NUMBER", but rejects "Y NUMBER". The queried name and type are placed into the regex
    * unchanged.
    */
   private boolean parametersMatch(List<String> parsedParameters, List<ParameterDetail> queriedParameters) {
      boolean match = true;
      if (parsedParameters.size() == queriedParameters.size()) {
         for (int i = 0; i < parsedParameters.size(); i++) {
            // Each parameter should be in the format of 'PARAMNAME [IN/OUT/IN OUT] [NOCOPY] PARAMTYPE'
            String regex = "^" + queriedParameters.get(i).getName() + "\\s+((IN|OUT|IN OUT)\\s+)?(NOCOPY\\s+)?" + queriedParameters.get(i).getType() + ".*";
            if (!Pattern.matches(regex, parsedParameters.get(i))) {
               match = false;
               break;
            }
         }
      } else {
         match = false;
      }
      return match;
   }

   /**
    * Example: a parsed RETURN NUMBER matches a dictionary typeString of "NUMBER". A parsed routine
    * without RETURN matches only when typeString is null, which happens when no return argument
    * was joined.
    */
   private boolean returnTypeMatches(DatabaseRoutine parsedProcedure, DatabaseProcedure procedure) {
      // Procedures do not have return types, only functions. If both the parsed procedure and the database procedure
      // have null return types, we can assume that both are procedures.
      if (parsedProcedure.getReturnType() == null && ((OracleDatabaseProcedure) procedure).getTypeString() == null) {
         return true;
      } else {
         // Otherwise, if the parsed procedure has a return type, check that it matches the type of the queried
         // function
         return parsedProcedure.getReturnType() != null &&
               parsedProcedure.getReturnType().equals(((OracleDatabaseProcedure) procedure).getTypeString());
      }
   }

   /** {@inheritDoc} */
   @Override
   protected final String getCollectorName() {
      // Declared final, so every subclass reports the same collector name.
      return COLLECTOR_NAME;
   }

   static final String COLLECTOR_NAME = "Oracle";

   /**
    * Holds the Oracle-only fields read by fetchOracleProcedures. Every cast elsewhere in this
    * class assumes procedure lists were built there. equals and hashCode use only these four
    * fields, not the superclass fields.
    */
   @Getter
   @ToString
   @SuperBuilder
   @EqualsAndHashCode(callSuper = false)
   private static class OracleDatabaseProcedure extends DatabaseProcedure {
      /**
       * Null for standalone routines. For package members it holds the package object name, which
       * drives package links and body extraction.
       */
      private final String packageName;
      /**
       * DATA_TYPE of the return argument, null when the routine has none. returnTypeMatches
       * compares the parsed RETURN clause against it.
       */
      private final String typeString;
      /**
       * Together with subprogramId, this identifies one overload in the dictionary views;
       * getArgumentsForDatabaseRoutine queries ARGUMENTS with both values.
       */
      private final int objectId;
      private final int subprogramId;
   }

   @Getter
   @Setter
   @EqualsAndHashCode
   @ToString
   @Builder
   private static class ParameterDetail {
      /**
       * Dictionary type of one named argument, with PL/SQL types already replaced by PLS_TYPE.
       */
      private String type;
      private String name;
   }

   /**
    * One routine cut from a package body. Name, type and return type are upper-cased, the
    * definition is the full matched text, and parameters are the raw upper-cased argument strings
    * compared by parametersMatch.
    */
   @Getter
   @Setter
   @EqualsAndHashCode
   @ToString
   @Builder
   public static class DatabaseRoutine {
      private String name;
      private String type;
      private String definition;
      private List<String> parameters;
      private String returnType;
   }

   /** {@inheritDoc} */
   @Override
   protected boolean supportsSchemaLevelKeyHarvesting() {
      // Allows key harvesting per schema: the primary and foreign key queries accept a null table
      // name and then return keys for every table in the schema.
      return true;
   }
}
