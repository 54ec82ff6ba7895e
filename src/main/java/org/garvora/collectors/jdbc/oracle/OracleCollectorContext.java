/*
 * Supplies the Oracle-specific hooks of the shared JDBC collector. Column lookups go through one
 * caching finder per context: the base class asks for a whole schema first, then for a single
 * table. When that single-table lookup finds nothing, the finder resolves a same-named synonym to
 * its base table or view and reads that object's columns instead. Unquoted identifiers are
 * upper-cased and quoted ones lose their quotes, and names for unaliased expressions reuse that
 * conversion with whitespace removed. The remaining hooks return shared defaults.
 */
package org.garvora.collectors.jdbc.oracle;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.function.Function;

import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollectorContext;
import org.garvora.collectors.jdbc.LiteralIdentifierConverter;
import org.garvora.collectors.jdbc.ResilientConnection;
import org.garvora.collectors.jdbc.parsing.AbstractCachingColumnFinder;
import org.garvora.collectors.jdbc.parsing.AccessResolver;
import org.garvora.collectors.jdbc.parsing.ColumnFinder;
import org.garvora.collectors.jdbc.parsing.ConnectionProvider;
import org.garvora.collectors.jdbc.parsing.UnaliasedExpressionNameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OracleCollectorContext extends AbstractJdbcCollectorContext {
  private static final Logger log = LoggerFactory.getLogger(OracleCollectorContext.class);

  /**
   * Declared as a non-static inner class, so each instance belongs to an enclosing context.
   */
  public final class OracleCachingColumnFinder extends AbstractCachingColumnFinder {
    @Override
    protected List<ColumnInfo> findUncachedColumns(ConnectionProvider connectionProvider, String database, String schema) throws SQLException {
      log.debug("Oracle column finder, " + "findColumns(), database=" + database + ", schema=" + schema);
      // Schema-wide lookup with no table name. The base class groups the returned rows by each
      // row's table name. The connection, statement and result set close in reverse order when the
      // block exits.
      try (ResilientConnection conn = connectionProvider.getResilientConnection(); Statement s = conn.getConnection().createStatement(); ResultSet rs = OracleUtil.getColumnsResultSet(conn.getConnection().getMetaData(), s, schema, null)) {
        return ColumnInfo.fromResultSet(rs, null);
      }
    }

    @Override
    protected List<ColumnInfo> findUncachedColumns(ConnectionProvider connectionProvider, String database, String schema, String table) throws SQLException {
      log.debug("Oracle column finder, " + "findColumns(), database=" + database + ", schema=" + schema + ", table=" + table);
      try (ResilientConnection conn = connectionProvider.getResilientConnection(); Statement s = conn.getConnection().createStatement(); ResultSet rs = OracleUtil.getColumnsResultSet(conn.getConnection().getMetaData(), s, schema, table)) {
        List<ColumnInfo> columns = ColumnInfo.fromResultSet(rs, null);
        // Only an empty direct result triggers the synonym lookup, so real tables never pay for
        // the extra query.
        if (columns.isEmpty()) {
          ResultSet columnsForTableWithSynonym = getColumnsForTableWithSynonym(conn.getConnection().getMetaData(), s, schema, table);
          if (columnsForTableWithSynonym != null) {
            // The requested name is passed here, while the direct lookup passes null. The base
            // class caches the result under the requested name, so later calls for the synonym are
            // served from the cache.
            columns = ColumnInfo.fromResultSet(columnsForTableWithSynonym, table);
          }
        }
        return columns;
      }
    }

    /**
     * Returns null when no synonym of that name in the schema points to a table or view. The base
     * table's columns are otherwise read from the schema that owns the base table.
     */
    private ResultSet getColumnsForTableWithSynonym(DatabaseMetaData databaseMetaData, Statement s, String schema, String table) throws SQLException {
      log.debug("Oracle column finder, " + "getColumnsForTableWithSynonym(), schema=" + schema + ", table=" + table);
      ResultSet columns = null;
      ResultSet baseTableFromSynonym = null;
      try {
        // The DBA views are tried first. The owner and synonym name are compared exactly, so they
        // must be in the case Oracle stores them: upper case for unquoted names.
        String query = """
            SELECT s.table_name, s.table_owner FROM DBA_SYNONYMS s JOIN
            DBA_OBJECTS o ON s.table_owner = o.owner AND s.table_name = o.object_name
            WHERE s.owner = '%s' AND s.synonym_name = '%s' AND (o.object_type = 'TABLE' OR o.object_type = 'VIEW')
        """.formatted(escapeLiteral(schema), escapeLiteral(table));
        baseTableFromSynonym = s.executeQuery(query);
      }
      catch (SQLException e) {
        // Any SQLException from the DBA query, such as a missing grant, falls back to the ALL
        // views. An exception from the fallback query propagates to the caller.
        log.debug("Unable to query DBA_SYNONYMS and DBA_OBJECTS. The collector will attempt to " + "use ALL_SYNONYMS AND ALL_OBJECTS views instead. To use DBA_SYNONYMS and " + "DBA_OBJECTS, ensure the credentials have SELECT permissions for these views and " + "try again." + (e.getMessage() != null ? "Error message: " + e.getMessage().trim() : ""));

        String query = """
            SELECT s.table_name, s.table_owner FROM ALL_SYNONYMS s JOIN
            ALL_OBJECTS o ON s.table_owner = o.owner AND s.table_name = o.object_name
            WHERE s.owner = '%s' AND s.synonym_name = '%s' AND (o.object_type = 'TABLE' OR o.object_type = 'VIEW')
        """.formatted(escapeLiteral(schema), escapeLiteral(table));

        // Executing a new query on the same statement closes any result set that statement had
        // open, as JDBC requires.
        baseTableFromSynonym = s.executeQuery(query);
      }
      // Only the first matching synonym row is used. With no row, null is returned and the caller
      // keeps its empty list.
      if (baseTableFromSynonym.next()) {
        String baseTable = baseTableFromSynonym.getString("table_name");
        String baseTableOwner = baseTableFromSynonym.getString("table_owner");
        columns = OracleUtil.getColumnsResultSet(databaseMetaData, s, baseTableOwner, baseTable);
      }
      return columns;
    }

    // Doubles single quotes so the value stays inside an SQL string literal.
    private String escapeLiteral(String value) {
      // Example: O'Brien becomes O''Brien, which keeps the quote inside the '%s' literal. A null
      // value stays null.
      return value == null ? null : value.replace("'", "''");
    }
  }

  /**
   * Created once per context, so the finder's cache lasts as long as the context.
   */
  private final ColumnFinder oracleColumnFinder = new OracleCachingColumnFinder();

  public OracleCollectorContext() {
    super(KosTerms.DB_TYPE_ORACLE);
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
    return oracleColumnFinder;
  }

  @Override
  public LiteralIdentifierConverter getLiteralIdentifierConverter() {
    return identifier -> {
      String ret = identifier;
      // Anything not both starting and ending with a double quote is upper-cased. Example: orders
      // becomes ORDERS, and "ab (opening quote only) becomes "AB with the quote kept.
      if (identifier != null && (!identifier.startsWith("\"") || !identifier.endsWith("\""))) {
        ret = identifier.toUpperCase();
      } else if (identifier != null) {
        // A fully quoted name keeps its case and loses every double quote, including inner ones.
        // Example: "Ab""c" becomes Abc. A null identifier is returned as null.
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
    // The index is ignored. Example: sum( x ) becomes SUM( X ) and then SUM(X).
    return (expression, index) -> getLiteralIdentifierConverter().convertLiteralIdentifier(expression).replaceAll("\\s", "");
  }

  @Override
  public boolean isIgnoreCaseInSql() {
    return false;
  }
}
