package org.garvora.collectors.jdbc.mysql;

import java.util.function.Function;

import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollectorContext;
import org.garvora.collectors.jdbc.LiteralIdentifierConverter;
import org.garvora.collectors.jdbc.parsing.AccessResolver;
import org.garvora.collectors.jdbc.parsing.ColumnFinder;
import org.garvora.collectors.jdbc.parsing.UnaliasedExpressionNameConverter;

public final class MySqlCollectorContext extends AbstractJdbcCollectorContext {

    public MySqlCollectorContext() {
        super(KosTerms.DB_TYPE_MYSQL);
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
        // Case is never folded; backtick quotes are removed: `Orders` gives Orders. Null stays null.
        return identifier -> identifier == null ? null : identifier.replaceAll("`", "");
    }

    @Override
    public Function<String, Boolean> getQuasiReservedNameDetector() {
        return DEFAULT_QUASI_RESERVED_NAME_DETECTOR;
    }

    // unaliased expression columns are named by the expression text
    @Override
    public UnaliasedExpressionNameConverter getUnaliasedExpressionNameConverter() {
        return (s, i) -> s;
    }

    @Override
    public boolean isIgnoreCaseInSql() {
        return true;
    }
}
