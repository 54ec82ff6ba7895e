package org.garvora.collectors.jdbc.sqlserver;

import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollectorContext;
import org.garvora.collectors.jdbc.LiteralIdentifierConverter;
import org.garvora.collectors.jdbc.parsing.UnaliasedExpressionNameConverter;

/**
 * Serves SQL Server and Azure Synapse; both carry the SQL Server type.
 */
public final class SqlServerCollectorContext extends AbstractJdbcCollectorContext {

    public SqlServerCollectorContext() {
        super(KosTerms.DB_TYPE_SQLSERVER);
    }

    @Override
    public LiteralIdentifierConverter getLiteralIdentifierConverter() {
        // Case is never folded; bracket and double quotes are removed: [My Tab] gives My Tab. Null
        // stays null.
        return identifier -> identifier == null ? null : identifier.replaceAll("[\\[\\]\"]", "");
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
