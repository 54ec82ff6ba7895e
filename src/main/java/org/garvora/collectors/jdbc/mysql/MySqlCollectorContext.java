/*
 * MySQL rules for SQL parsing: identifiers keep their case with backticks stripped, unaliased
 * expression columns take the expression text as their name, and SQL case is ignored.
 */
package org.garvora.collectors.jdbc.mysql;

import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollectorContext;
import org.garvora.collectors.jdbc.LiteralIdentifierConverter;
import org.garvora.collectors.jdbc.parsing.UnaliasedExpressionNameConverter;

public final class MySqlCollectorContext extends AbstractJdbcCollectorContext {

    public MySqlCollectorContext() {
        super(KosTerms.DB_TYPE_MYSQL);
    }

    @Override
    public LiteralIdentifierConverter getLiteralIdentifierConverter() {
        // Case is never folded; backtick quotes are removed: `Orders` gives Orders. Null stays null.
        return identifier -> identifier == null ? null : identifier.replaceAll("`", "");
    }

    // unaliased expression columns are named by the expression text
    @Override
    public UnaliasedExpressionNameConverter getUnaliasedExpressionNameConverter() {
        // For example, an unaliased COUNT(*) column is named COUNT(*).
        return (s, i) -> s;
    }

    @Override
    public boolean isIgnoreCaseInSql() {
        // True here, while DB2 and Netezza return false.
        return true;
    }
}
