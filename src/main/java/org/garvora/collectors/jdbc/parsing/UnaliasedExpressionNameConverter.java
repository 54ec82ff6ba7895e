package org.garvora.collectors.jdbc.parsing;

/**
 * Gives the name a database uses for a select expression that has no alias, from the expression
 * text and the 1-based position of the result column.
 */
@FunctionalInterface
public interface UnaliasedExpressionNameConverter {

    String convertUnaliasedExpressionName(String expression, int index);
}
