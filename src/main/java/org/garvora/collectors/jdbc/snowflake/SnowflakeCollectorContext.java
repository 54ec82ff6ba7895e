/*
 * Supplies Snowflake-specific behaviour to the JDBC collector. Identifiers are folded to upper
 * case unless quoted, and the same folding drives the access resolver and the naming of unaliased
 * expressions. Column metadata is read from the database's INFORMATION_SCHEMA.COLUMNS view, either
 * for a whole schema or for one table, in ordinal order. A fixed set of date and time part
 * keywords serves as the quasi-reserved name set.
 */
package org.garvora.collectors.jdbc.snowflake;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollectorContext;
import org.garvora.collectors.jdbc.LiteralIdentifierConverter;
import org.garvora.collectors.jdbc.ResilientConnection;
import org.garvora.collectors.jdbc.parsing.AbstractCachingColumnFinder;
import org.garvora.collectors.jdbc.parsing.AccessResolver;
import org.garvora.collectors.jdbc.parsing.ColumnFinder;
import org.garvora.collectors.jdbc.parsing.ConnectionProvider;
import org.garvora.collectors.jdbc.parsing.InfoSchemaQueryAccessResolver;
import org.garvora.collectors.jdbc.parsing.UnaliasedExpressionNameConverter;
import org.garvora.util.InstrumentationUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SnowflakeCollectorContext extends AbstractJdbcCollectorContext {
    private static final Logger log = LoggerFactory.getLogger(SnowflakeCollectorContext.class);

    // @formatter:off
    private static final Set<String> QUASI_RESERVED_NAMES = Set.of(
            "YEAR", "Y", "YY", "YYY", "YYYY", "YR", "YEARS", "YRS",
            "MONTH", "MM", "MON", "MONS", "MONTHS",
            "DAY", "D", "DD", "DAYS", "DAYOFMONTH", "DAYOFWEEK", "WEEKDAY", "DOW", "DW", "DAYOFWEEKISO", "WEEKDAY_ISO", "DOW_ISO", "DW_ISO",
            "WEEK", "W", "WK", "WEEKOFYEAR", "WOY", "WY", "WEEKISO", "WEEK_ISO", "WEEKOFYEARISO", "WEEKOFYEAR_ISO",
            "QUARTER", "Q", "QTR", "QTRS", "QUARTERS", "YEAROFWEEK", "YEAROFWEEKISO",
            "HOUR", "H", "HH", "HR", "HOURS", "HRS",
            "MINUTE", "M", "MI", "MIN", "MINUTES", "MINS", "SECOND", "S", "SEC", "SECONDS", "SECS",
            "MILLISECOND", "MS", "MSEC", "MILLISECONDS", "MICROSECOND", "US", "USEC", "MICROSECONDS",
            "NANOSECOND", "NS", "NSEC", "NANOSEC", "NSECOND", "NANOSECONDS", "NANOSECS","NSECONDS",
            "EPOCH_SECOND", "EPOCH", "EPOCH_SECONDS", "EPOCH_MILLISECOND",
            "EPOCH_MILLISECONDS", "EPOCH_MICROSECOND", "EPOCH_MICROSECONDS", "EPOCH_NANOSECOND", "EPOCH_NANOSECONDS",
            "TIMEZONE_HOUR", "TZH", "TIMEZONE_MINUTE", "TZM");

    // @formatter:on
    private final AccessResolver accessResolver = new InfoSchemaQueryAccessResolver(getLiteralIdentifierConverter());

    public SnowflakeCollectorContext() {
        super(KosTerms.DB_TYPE_SNOWFLAKE);
    }

    // wraps the value in double quotes, doubling embedded ones, so it can be used as an SQL identifier
    private static String quoteIdentifier(final String value) {
        // For example, my"db becomes "my""db".
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    @Override
    public AccessResolver getAccessResolver() {
        return accessResolver;
    }

    @Override
    public Function<String, String> getColumnExpressionNameConverter() {
        // Keeps the text before the last colon and drops the rest, so v:price becomes v and a:b:c
        // becomes a:b, because the greedy group makes the last colon the split point. Text without
        // a colon, or whose only colon is the first character, is returned unchanged.
        return s -> s.replaceAll("(.+):.*", "$1");
    }

    @Override
    public ColumnFinder getColumnFinder() {
        // A new finder object is created on each call.
        return new AbstractCachingColumnFinder() {

            @Override
            protected List<ColumnInfo> findUncachedColumns(
                    final ConnectionProvider connectionProvider, final String database, final String schema)
                            throws SQLException {
                // The database name cannot be a bind parameter in the FROM clause, so it is
                // inserted as a quoted identifier while the catalog and schema values are bound.
                // The aliases match the column labels used by JDBC DatabaseMetaData.getColumns.
                final String sql = "select TABLE_CATALOG as TABLE_CAT, TABLE_SCHEMA as TABLE_SCHEM, "
                        + "TABLE_NAME, COLUMN_NAME from " + quoteIdentifier(database) + ".INFORMATION_SCHEMA.COLUMNS "
                        + "where TABLE_CATALOG=? and TABLE_SCHEMA=? "
                        + "ORDER BY TABLE_CAT, TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION";
                try (final ResilientConnection conn = connectionProvider.getResilientConnection();
                        final PreparedStatement statement = conn.getConnection().prepareStatement(sql)) {
                    statement.setString(1, database);
                    statement.setString(2, schema);
                    // Timing covers only the query execution and ends once the result set is open.
                    InstrumentationUtil.start("snowflake uncached columns query by schema");
                    try (final ResultSet rs = statement.executeQuery()) {
                        InstrumentationUtil.end();
                        return ColumnInfo.fromResultSet(rs, null);
                    }
                }
            }

            @Override
            protected List<ColumnInfo> findUncachedColumns(
                    final ConnectionProvider connectionProvider, final String database, final String schema,
                    final String table) throws SQLException {
                // This is the same query narrowed to one table; ordering by ordinal position alone
                // is enough because catalog, schema and table are all fixed.
                final String sql = "select TABLE_CATALOG as TABLE_CAT, TABLE_SCHEMA as TABLE_SCHEM, "
                        + "TABLE_NAME, COLUMN_NAME from " + quoteIdentifier(database) + ".INFORMATION_SCHEMA.COLUMNS "
                        + "where TABLE_CATALOG=? " + "and TABLE_SCHEMA=? "
                        + "and TABLE_NAME=? " + "ORDER BY ORDINAL_POSITION";
                try (final ResilientConnection conn = connectionProvider.getResilientConnection();
                        final PreparedStatement statement = conn.getConnection().prepareStatement(sql)) {
                    statement.setString(1, database);
                    statement.setString(2, schema);
                    statement.setString(3, table);
                    InstrumentationUtil.start("snowflake uncached columns query by table");
                    try (final ResultSet rs = statement.executeQuery()) {
                        InstrumentationUtil.end();
                        return ColumnInfo.fromResultSet(rs, null);
                    }
                }
            }
        };
    }

    @Override
    public LiteralIdentifierConverter getLiteralIdentifierConverter() {
        return identifier -> {
            String ret = identifier;
            if (identifier != null && (!identifier.startsWith("\"") || !identifier.endsWith("\""))) {
                // Unquoted names fold to upper case, so orders becomes ORDERS, while "orders"
                // loses its quotes and stays orders. Null is returned as null.
                ret = identifier.toUpperCase();
            } else if (identifier != null) {
                ret = identifier.replaceAll("\"", "");
            }
            return ret;
        };
    }

    @Override
    public Function<String, Boolean> getQuasiReservedNameDetector() {
        return QUASI_RESERVED_NAMES::contains;
    }

    @Override
    public UnaliasedExpressionNameConverter getUnaliasedExpressionNameConverter() {
        // The index is ignored. The text is folded like an identifier and then all whitespace is
        // removed, so a + b becomes A+B.
        return (s, i) -> getLiteralIdentifierConverter().convertLiteralIdentifier(s).replaceAll("\\s", "");
    }

    @Override
    public boolean isIgnoreCaseInSql() {
        return false;
    }
}
