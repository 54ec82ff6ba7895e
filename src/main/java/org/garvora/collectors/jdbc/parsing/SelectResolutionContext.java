/*
 * Resolves the column lists of tables named in parsed SQL and caches what it finds for the life of
 * the context. Contexts are made only through the nested builder, whose build calls factory; with
 * caching on, one context is shared per database type, location and converted database name, so
 * its column and missing-table maps persist across builds. getColumns(ParsedTable) fills in the
 * default database and schema. The three-argument overload then checks the missing-table set and
 * the nested column map, and calls populateColumns only on a miss. populateColumns queries the
 * column finder, keeps rows matching the table, may rewrite the ParsedTable's names, and records
 * tables with no columns as missing.
 */
package org.garvora.collectors.jdbc.parsing;

import com.google.common.annotations.VisibleForTesting;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.collectors.jdbc.DatabaseCollectorContext;
import org.garvora.collectors.jdbc.LiteralIdentifierConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context that is used during column resolution
 */
@Getter
@EqualsAndHashCode
@ToString
public class SelectResolutionContext {
	private static final Logger log = LoggerFactory.getLogger(SelectResolutionContext.class);

	/**
	 * Static, so it is shared by every build with cacheContexts set; nothing in this class removes
	 * entries.
	 */
	@VisibleForTesting
	@Getter
	private static final Map<CacheKey, SelectResolutionContext> CACHE = new HashMap<>();

	private final ConnectionProvider connectionProvider;
	private final String databaseName;
	private final LiteralIdentifierConverter literalIdentifierConverter;
	private final LiteralIdentifierConverter columnLiteralIdentifierConverter;
	private final UnaliasedExpressionNameConverter unaliasedExpressionNameConverter;
	private final Function<String, String> columnExpressionNameConverter;
	private final Function<String, Boolean> quasiReservedNameDetector;
	private final ColumnFinder columnFinder;
	private final AccessResolver accessResolver;
	/**
	 * Keyed database, then schema, then converted table name. A stored list may be null when
	 * populateColumns found no columns.
	 */
	private final Map<String, Map<String, Map<String, List<String>>>> databaseSchemaTableColumnMap =  new HashMap<>();
	/**
	 * Tables for which populateColumns returned no columns. getColumns checks this before the
	 * column map, so a repeat lookup of a missing table skips the column finder.
	 */
	private final Map<String, Map<String, Set<String>>> missingDatabaseSchemaTables = new HashMap<>();
	private final boolean ignoreCaseInSql;

	@Setter
	private KosCollectorLogMessageHandler logMessageHandler;
	@Setter
	private String schemaName;
	@Setter
	private ErrorHandler errorHandler;

	/**
	 * collectorContext must be non-null because every converter, the finder and the resolver come
	 * from it; a null errorHandler becomes ErrorHandler.DEFAULT and a null logMessageHandler gets
	 * a fresh handler.
	 */
	private SelectResolutionContext(final ConnectionProvider connectionProvider, final String databaseName, final String schemaName,
									final ErrorHandler errorHandler, final DatabaseCollectorContext collectorContext,
									final KosCollectorLogMessageHandler logMessageHandler) {
		this.databaseName = databaseName;
		this.connectionProvider = connectionProvider;
		this.schemaName = schemaName;

		this.literalIdentifierConverter = collectorContext.getLiteralIdentifierConverter();
		this.columnLiteralIdentifierConverter = collectorContext.getColumnLiteralIdentifierConverter();
		this.errorHandler = errorHandler == null ? ErrorHandler.DEFAULT : errorHandler;
		this.columnExpressionNameConverter = collectorContext.getColumnExpressionNameConverter();
		this.unaliasedExpressionNameConverter = collectorContext.getUnaliasedExpressionNameConverter();
		this.columnFinder = collectorContext.getColumnFinder();
		this.accessResolver = collectorContext.getAccessResolver();
		this.quasiReservedNameDetector = collectorContext.getQuasiReservedNameDetector();
		this.ignoreCaseInSql = collectorContext.isIgnoreCaseInSql();
		this.logMessageHandler = logMessageHandler != null ? logMessageHandler : new KosCollectorLogMessageHandler(null);
	}

	private static SelectResolutionContext factory(final ConnectionProvider connectionProvider, final String databaseLocation,
												   final String databaseName, final String schemaName, final ErrorHandler errorHandler,
												   final DatabaseCollectorContext collectorContext, final KosCollectorLogMessageHandler logMessageHandler,
												   boolean cacheContexts) {

		SelectResolutionContext ret;
		if (cacheContexts) {
			// The key uses the converted name, so two spellings that the converter maps to the
			// same string share one context.
			String convertedDatabaseName = collectorContext.getLiteralIdentifierConverter().convertLiteralIdentifier(databaseName);
			CacheKey key = CacheKey.builder()
					.databaseType(collectorContext.getDatabaseTypeResource().getURI())
					.databaseLocation(databaseLocation)
					.databaseName(convertedDatabaseName)
					.build();
			// On a hit the cached context is returned as is, and this call's connectionProvider,
			// schemaName, errorHandler and logMessageHandler are ignored.
			if (!CACHE.containsKey(key)) {
				ret = new SelectResolutionContext(connectionProvider, databaseName, schemaName, errorHandler,
						collectorContext, logMessageHandler);
				CACHE.put(key, ret);
				log.debug("Wrote select resolution context to cache, key=" + key);
			} else {
				ret = CACHE.get(key);
				log.debug("Retrieved select resolution context from cache, key=" + key);
			}
		} else {
			ret = new SelectResolutionContext(connectionProvider, databaseName, schemaName, errorHandler,
					collectorContext, logMessageHandler);
		}

		return ret;
	}

	/**
	 * Gets database being operated on
	 *
	 * @return Database operated on
	 */
	public String getDatabaseName() {
		// The field keeps the raw name; conversion happens on every call.
		return literalIdentifierConverter.convertLiteralIdentifier(databaseName);
	}

	/**
	 * Gets schema being operated on
	 *
	 * @return schema operated on
	 */
	public String getSchemaName() {
		return literalIdentifierConverter.convertLiteralIdentifier(schemaName);
	}

	public List<String> getColumns(final ParsedTable table) throws SQLException {
		// Null here means the table opted out of column population, and callers must handle it.
		if (!table.isPopulateColumns()) return null;

		// Names given on the table are converted; missing ones fall back to the context defaults,
		// which are already converted.
		String databaseName = table.getDatabaseName() == null ? getDatabaseName() :
				literalIdentifierConverter.convertLiteralIdentifier(table.getDatabaseName());
		String schemaName = table.getSchemaName() == null ? getSchemaName() :
				literalIdentifierConverter.convertLiteralIdentifier(table.getSchemaName());

		return getColumns(databaseName, schemaName, table);
	}

	/**
	 * database and schema are expected in converted form; only the table name is converted here.
	 * Each missing map level is created and filled with the populateColumns result, which may be
	 * null.
	 */
	public List<String> getColumns(String database, String schema, ParsedTable table) throws SQLException {
		List<String> ret = null;

		String tableName = literalIdentifierConverter.convertLiteralIdentifier(table.getName());

		// A table recorded as missing returns null without touching the maps or the finder.
		if (!isKnownMissingTable(database, schema, tableName)) {

			Map<String, Map<String, List<String>>> schemas = databaseSchemaTableColumnMap.get(database);
			if (schemas == null) {
				ret = populateColumns(database, schema, table);
				schemas = new HashMap<>();
				databaseSchemaTableColumnMap.put(database, schemas);
				HashMap<String, List<String>> tables = new HashMap<>();
				schemas.put(schema, tables);
				// table.getName() is read after populateColumns, which may have renamed the table
				// to the finder's spelling, so the entry is keyed by that name.
				tables.put(literalIdentifierConverter.convertLiteralIdentifier(table.getName()), ret);
			} else {
				Map<String, List<String>> tables = schemas.get(schema);
				if (tables == null) {
					ret = populateColumns(database, schema, table);
					tables = new HashMap<>();
					schemas.put(schema, tables);
					tables.put(literalIdentifierConverter.convertLiteralIdentifier(table.getName()), ret);
				} else {
					// This lookup uses the name converted before any rename.
					ret = tables.get(tableName);
					if (ret == null) {
						ret = populateColumns(database, schema, table);
						tables.put(literalIdentifierConverter.convertLiteralIdentifier(table.getName()), ret);
					}
				}
			}
		}
		return ret;
	}

	public boolean supportsCaseMisMatch() {
		// Case-insensitive matching applies only when SQL ignores case and the database treats
		// identifiers as case sensitive; if either is false, only exact spellings match.
		return isIgnoreCaseInSql() && getLiteralIdentifierConverter().usesCaseSensitiveIdentifiers();
	}

	private List<String> populateColumns(String database, String schema,
									ParsedTable table) throws SQLException {

		String tableNameConverted = literalIdentifierConverter.convertLiteralIdentifier(table.getName());

		// The error handler is told about an inaccessible table, but unless handleError throws,
		// the column lookup still runs.
		if (accessResolver.getTableAccess(database, schema, tableNameConverted).equals(AccessResolver.AccessLevel.NOT_ACCESSIBLE)) {
			errorHandler.handleError(logMessageHandler, "Credential passed to the collector does not have access to table " +
					database + "." + schema + "." + tableNameConverted);
		}

		List<String> finalColumns = new ArrayList<>();

		columnFinder.findColumns(connectionProvider, database, schema, tableNameConverted).forEach(columnInfo -> {
			final String columnName = columnInfo.getColumnName();
			String tableName = columnInfo.getTableName();
			String schemaName = columnInfo.getSchemaName();
			String databaseName = columnInfo.getDatabaseName();

			// A blank database or schema from the finder falls back to the context defaults, so
			// finders that report no catalog still produce exact matches.
			if ((databaseName == null) || (databaseName.trim().isEmpty())) {
				databaseName = getDatabaseName();
			}

			if ((schemaName == null) || (schemaName.trim().isEmpty())) {
				schemaName = getSchemaName();
			}

			// Columns are kept only when they match the requested table. A match is exact, or
			// differs only in case when supportsCaseMisMatch allows it, or is found through a
			// synonym in the same database.
			if (database.equals(databaseName) && schema.equals(schemaName)
					&& tableNameConverted.equals(tableName)) {
				// Exact match on all three converted names.
				finalColumns.add(columnName);
			} else if (supportsCaseMisMatch() && database.equalsIgnoreCase(databaseName) && schema.equalsIgnoreCase(schemaName)
					&& tableNameConverted.equalsIgnoreCase(tableName)) {
				// Each case-insensitive match overwrites the table's names with the finder's
				// spelling, so the last matching row decides them.
				finalColumns.add(columnName);

				// Only the case differs, so the table information is updated to match exactly.
				table.setName(tableName);
				table.setSchemaName(schemaName);
				table.setDatabaseName(databaseName);
			} else if ( columnInfo.getTableSynonymName() != null && columnInfo.getTableSynonymName().equals(tableNameConverted) &&
						database.equals(databaseName)) {
				// The synonym case needs the same database but not the same schema, and leaves the
				// table's database name unchanged.
				finalColumns.add(columnName);
				// For a synonym, the parsed table is renamed to the underlying table and schema
				// reported by the column finder.
				table.setName(tableName);
				table.setSchemaName(schemaName);
			}
		});

		List<String> ret = new ArrayList<>(finalColumns);

		// An empty result becomes null and is recorded under the requested database and schema.
		// For example, a lookup of SALES.PUBLIC.ORDERS with no matching rows adds ORDERS to the
		// set for SALES and PUBLIC, and later getColumns calls for it return null at once.
		if (ret.isEmpty()) {
			ret = null;
			Map<String, Set<String>> schemas = missingDatabaseSchemaTables.computeIfAbsent(database, s -> new HashMap<>());
			Set<String> tables = schemas.computeIfAbsent(schema, s -> new HashSet<>());
			tables.add(tableNameConverted);
		}

		log.debug("populateColumns() returning: " + ret);

		return ret;
	}

	private boolean isKnownMissingTable(String database, String schema, String table) {
		boolean ret = false;

		Map<String, Set<String>> schemas = missingDatabaseSchemaTables.get(database);

		if (schemas != null) {
			Set<String> tables = schemas.get(schema);

			if (tables != null) {
				// In case-mismatch mode the set is scanned with equalsIgnoreCase, so recording
				// ORDERS also marks orders as missing.
				if (!supportsCaseMisMatch()) {
					ret = tables.contains(table);
				} else {
					ret = tables.stream().anyMatch(t -> t.equalsIgnoreCase(table));
				}
			}
		}

		return ret;
	}

	public static SelectResolutionContextBuilder builder() {
		return new SelectResolutionContextBuilder();
	}

	@Builder
	@Data
	private static final class CacheKey {
		private final String databaseType;
		private final String databaseLocation;
		private final String databaseName;
	}

	@ToString
	public static class SelectResolutionContextBuilder {
		private ConnectionProvider connectionProvider;
		private String databaseLocation;
		private String databaseName;
		private String schemaName;
		private ErrorHandler errorHandler;
		private DatabaseCollectorContext collectorContext;
		private KosCollectorLogMessageHandler logMessageHandler;
		private boolean cacheContexts;

		SelectResolutionContextBuilder() {}

		public SelectResolutionContextBuilder connectionProvider(ConnectionProvider connectionProvider) {
			this.connectionProvider = connectionProvider;
			return this;
		}

		public SelectResolutionContextBuilder databaseLocation(String databaseLocation) {
			this.databaseLocation = databaseLocation;
			return this;
		}

		public SelectResolutionContextBuilder databaseName(String databaseName) {
			this.databaseName = databaseName;
			return this;
		}

		public SelectResolutionContextBuilder schemaName(String schemaName) {
			this.schemaName = schemaName;
			return this;
		}

		public SelectResolutionContextBuilder errorHandler(ErrorHandler errorHandler) {
			this.errorHandler = errorHandler;
			return this;
		}

		public SelectResolutionContextBuilder collectorContext(DatabaseCollectorContext collectorContext) {
			this.collectorContext = collectorContext;
			return this;
		}

		public SelectResolutionContextBuilder logMessageHandler(KosCollectorLogMessageHandler logMessageHandler) {
			this.logMessageHandler = logMessageHandler;
			return this;
		}

		public SelectResolutionContextBuilder cacheContexts(boolean cacheContexts) {
			this.cacheContexts = cacheContexts;
			return this;
		}

		/**
		 * Delegates to factory, which decides between a new and a cached context.
		 */
		public SelectResolutionContext build() {
			return SelectResolutionContext.factory(
					connectionProvider,
					databaseLocation,
					databaseName,
					schemaName,
					errorHandler,
					collectorContext,
					logMessageHandler,
					cacheContexts);
		}
	}

}
