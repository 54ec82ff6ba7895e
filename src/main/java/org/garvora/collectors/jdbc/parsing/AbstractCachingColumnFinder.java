package org.garvora.collectors.jdbc.parsing;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches column lists by database, then schema, then table, in plain HashMaps with no
 * synchronization. Table keys are the names exactly as the subclass reports them, so the lookup
 * must use the same spelling.
 */
public abstract class AbstractCachingColumnFinder implements ColumnFinder {

  private static final Logger log = LoggerFactory.getLogger(AbstractCachingColumnFinder.class);

  private final Map<String, Map<String, Map<String, List<ColumnInfo>>>> cache = new HashMap<>();

  /**
   * Records each (database, schema) pair whose schema-level query has finished. The query is
   * therefore not repeated even when it returned no columns.
   */
  private final Set<Pair<String, String>> visitedSchemas = new HashSet<>();

  @Override
  public final List<ColumnInfo> findColumns(ConnectionProvider connectionProvider, String database, String schema, String table) throws SQLException {
    log.debug("findColumns() for %s.%s.%s".formatted(database, schema, table));
    Map<String, Map<String, List<ColumnInfo>>> schemaMap = cache.computeIfAbsent(database, databaseName -> {
      log.debug("Creating first entry for database %s in cache".formatted(databaseName));
      return new HashMap<>();
    });
    Map<String, List<ColumnInfo>> tableMap = schemaMap.computeIfAbsent(schema, schemaName -> {
      log.debug("Creating first entry for schema %s.%s in cache".formatted(database, schemaName));
      return new HashMap<>();
    });
    List<ColumnInfo> ret = tableMap.get(table);
    if (ret == null) {
      // If the schema-level query throws, the pair is not recorded, so the next call tries it
      // again.
      if (!visitedSchemas.contains(Pair.of(database, schema))) {
        // query all columns in the schema
        findUncachedColumns(connectionProvider, database, schema).forEach(columnInfo -> {
          String columnInfoTableName = columnInfo.getTableName();
          List<ColumnInfo> tableList = tableMap.computeIfAbsent(columnInfoTableName, tableName -> {
            logCacheAddition(database, schema, tableName);
            return new ArrayList<>();
          });
          tableList.add(columnInfo);
        });
        // note that we queried the schema
        visitedSchemas.add(Pair.of(database, schema));
      }
      //
      // Now we have queried all the columns in the schema. Either the table we want to find was one of them, or it wasn't.
      //
      // Here we try to find the table in the map that was created as a result of the schema-level query. It's possible that
      // the column finder doesn't support schema-level queries in which case findUncachedColumns will just return an
      // empty collection. Also possible that for some reason the schema-level query fails to find the table we want
      // even though it exists. In either of these cases, or if the table doesn't exist at all, we'll get null when we
      // query the map.
      ret = tableMap.get(table);
      // The table-level result is cached even when empty, so a missing table is queried only once.
      // A null result is stored as well, but get cannot tell it from absence, so that table is
      // queried again on every call.
      if (ret == null) {
        // If we didn't find it, then it doesn't exist or we somehow missed it in the schema-level query.
        // Do the table-specific query.
        log.debug("Table column info for table %s not found querying by schema. Querying by table.".formatted(table));
        ret = findUncachedColumns(connectionProvider, database, schema, table);
        logCacheAddition(database, schema, table);
        tableMap.put(table, ret);
      }
    }
    else {
      logCacheRetrieval(database, schema, table);
    }
    return ret;
  }

  protected void logCacheRetrieval(String database, String schema, String table) {
    log.debug("Retrieved columns for table %s.%s.%s from cache".formatted(database, schema, table));
  }

  protected void logCacheAddition(String database, String schema, String table) {
    log.debug("Added columns for table %s.%s.%s to cache".formatted(database, schema, table));
  }

  /**
   * @return The list of uncached columns in the schema. Return an empty list if you don't support uncached
   * column lookup by database/schema only (rather than by database/schema/table).
   */
  protected List<ColumnInfo> findUncachedColumns(ConnectionProvider connectionProvider, String database, String schema) throws SQLException {
    // Subclasses that only support table-level lookups inherit this. Each table then falls through
    // to the table-level query.
    return Collections.emptyList();
  }

  /**
   * Must query the database for the supplied table.
   */
  protected abstract List<ColumnInfo> findUncachedColumns(ConnectionProvider connectionProvider, String database, String schema, String table) throws SQLException;

}
