package org.garvora.collectors.jdbc.sqlserver;

import java.util.function.Function;

import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollectorContext;
import org.garvora.collectors.jdbc.LiteralIdentifierConverter;
import org.garvora.collectors.jdbc.parsing.AccessResolver;
import org.garvora.collectors.jdbc.parsing.ColumnFinder;
import org.garvora.collectors.jdbc.parsing.UnaliasedExpressionNameConverter;

/**
 * Serves SQL Server and Azure Synapse; both carry the SQL Server type.
 */
public final class SqlServerCollectorContext extends AbstractJdbcCollectorContext {

    public SqlServerCollectorContext() {
        super(KosTerms.DB_TYPE_SQLSERVER);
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
        // Case is never folded; bracket and double quotes are removed: [My Tab] gives My Tab. Null
        // stays null.
        return identifier -> identifier == null ? null : identifier.replaceAll("[\\[\\]\"]", "");
    }

    @Override
    public Function<String, Boolean> getQuasiReservedNameDetector() {
        return DEFAULT_QUASI_RESERVED_NAME_DETECTOR;
    }

    // unaliased expression columns have no name
    @Override
    public UnaliasedExpressionNameConverter getUnaliasedExpressionNameConverter() {
        return (s, i) -> "";
    }

    @Override
    public boolean isIgnoreCaseInSql() {
        // the default collations compare identifiers ignoring case
        return true;
    }
}
