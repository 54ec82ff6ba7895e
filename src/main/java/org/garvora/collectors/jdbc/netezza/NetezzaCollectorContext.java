package org.garvora.collectors.jdbc.netezza;

import java.util.function.Function;

import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollectorContext;
import org.garvora.collectors.jdbc.LiteralIdentifierConverter;
import org.garvora.collectors.jdbc.parsing.AccessResolver;
import org.garvora.collectors.jdbc.parsing.ColumnFinder;
import org.garvora.collectors.jdbc.parsing.UnaliasedExpressionNameConverter;

public final class NetezzaCollectorContext extends AbstractJdbcCollectorContext {

    public NetezzaCollectorContext() {
        super(KosTerms.DB_TYPE_NETEZZA);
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
        return defaultColumnFinder;
    }

    @Override
    public LiteralIdentifierConverter getLiteralIdentifierConverter() {
        // Unquoted identifiers are uppercased; a value wrapped in double quotes loses its quotes and
        // keeps its case. Null stays null.
        return identifier -> {
            String ret = identifier;
            if (identifier != null && (!identifier.startsWith("\"") || !identifier.endsWith("\""))) {
                ret = identifier.toUpperCase();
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

    // unaliased expression columns are always named "?COLUMN?"
    @Override
    public UnaliasedExpressionNameConverter getUnaliasedExpressionNameConverter() {
        return (s, i) -> "?COLUMN?";
    }

    @Override
    public boolean isIgnoreCaseInSql() {
        return false;
    }
}
