/*
 * Supplies Postgres-specific behaviour to the JDBC collector: an information-schema access
 * resolver, the default column finder, name converters and reserved-name detection. Identifiers
 * follow Postgres folding, so unquoted names are lower-cased and quoted names keep their case.
 */
package org.garvora.collectors.jdbc.postgres;

import java.util.function.Function;

import org.apache.jena.rdf.model.Resource;
import org.garvora.collectors.jdbc.AbstractJdbcCollectorContext;
import org.garvora.collectors.jdbc.LiteralIdentifierConverter;
import org.garvora.collectors.jdbc.parsing.AccessResolver;
import org.garvora.collectors.jdbc.parsing.ColumnFinder;
import org.garvora.collectors.jdbc.parsing.InfoSchemaQueryAccessResolver;
import org.garvora.collectors.jdbc.parsing.UnaliasedExpressionNameConverter;

public final class PostgresCollectorContext extends AbstractJdbcCollectorContext {

    /**
     * The resolver is built with this context's converter, so access lookups fold identifiers the
     * same way as the rest of this context.
     */
    private final AccessResolver accessResolver = new InfoSchemaQueryAccessResolver(getLiteralIdentifierConverter());

    public PostgresCollectorContext(final Resource databaseTypeResource) {
        super(databaseTypeResource);
    }

    @Override
    public AccessResolver getAccessResolver() {
        return accessResolver;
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
        // For example, Orders becomes orders while "Orders" becomes Orders, and null passes
        // through as null. A name counts as quoted only if it both starts and ends with a double
        // quote; otherwise the whole string is lower-cased, quotes included.
        return identifier -> {
            String ret = identifier;
            if (identifier != null && (!identifier.startsWith("\"") || !identifier.endsWith("\""))) {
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

    // unaliased expression columns are always named "?column?"
    @Override
    public UnaliasedExpressionNameConverter getUnaliasedExpressionNameConverter() {
        // Both the expression text and the index are ignored.
        return (s, i) -> "?column?";
    }

    @Override
    public boolean isIgnoreCaseInSql() {
        // SQL names are matched with case taken into account.
        return false;
    }

}
