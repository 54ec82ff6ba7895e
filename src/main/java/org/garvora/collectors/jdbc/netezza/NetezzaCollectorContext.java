/*
 * Netezza rules for SQL parsing: identifiers go through the base context's upper-case converter,
 * and SQL case is not ignored.
 */
package org.garvora.collectors.jdbc.netezza;

import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollectorContext;
import org.garvora.collectors.jdbc.LiteralIdentifierConverter;
import org.garvora.collectors.jdbc.parsing.UnaliasedExpressionNameConverter;

public final class NetezzaCollectorContext extends AbstractJdbcCollectorContext {

    public NetezzaCollectorContext() {
        super(KosTerms.DB_TYPE_NETEZZA);
    }

    @Override
    public LiteralIdentifierConverter getLiteralIdentifierConverter() {
        return UPPER_CASE_UNQUOTED_IDENTIFIER_CONVERTER;
    }

    // unaliased expression columns are always named "?COLUMN?"
    @Override
    public UnaliasedExpressionNameConverter getUnaliasedExpressionNameConverter() {
        // Both the expression text and the position are ignored, so every unaliased expression
        // column gets the same name.
        return (s, i) -> "?COLUMN?";
    }

    @Override
    public boolean isIgnoreCaseInSql() {
        return false;
    }
}
