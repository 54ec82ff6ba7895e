/*
 * DB2 rules for SQL parsing: identifiers go through the base context's upper-case converter, and
 * SQL case is not ignored.
 */
package org.garvora.collectors.jdbc.db2;

import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollectorContext;
import org.garvora.collectors.jdbc.LiteralIdentifierConverter;
import org.garvora.collectors.jdbc.parsing.UnaliasedExpressionNameConverter;

public final class DB2CollectorContext extends AbstractJdbcCollectorContext {

    public DB2CollectorContext() {
        super(KosTerms.DB_TYPE_DB2);
    }

    @Override
    public LiteralIdentifierConverter getLiteralIdentifierConverter() {
        return UPPER_CASE_UNQUOTED_IDENTIFIER_CONVERTER;
    }

    // unaliased expression columns are named by their position
    @Override
    public UnaliasedExpressionNameConverter getUnaliasedExpressionNameConverter() {
        // Position i gives the name String.valueOf(i), so position 3 gives "3"; the expression
        // text is ignored.
        return (s, i) -> String.valueOf(i);
    }

    @Override
    public boolean isIgnoreCaseInSql() {
        return false;
    }
}
