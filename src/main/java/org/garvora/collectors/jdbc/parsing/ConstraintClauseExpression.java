/*
 * Wraps one clause expression of a ParsedSelect. Once the owner resolves the clause, it collects
 * the table columns the expression reads, in first-seen order and without duplicates.
 */
package org.garvora.collectors.jdbc.parsing;

import java.util.Collection;
import java.util.LinkedHashSet;

import lombok.Getter;

import net.sf.jsqlparser.expression.Expression;
import org.garvora.KosCollectorLogMessageHandler;

/**
 * A WHERE, HAVING, GROUP BY or ORDER BY expression. Resolving its owner fills its source columns.
 */
@Getter
public class ConstraintClauseExpression {

    private final ParsedSelect owner;

    private final Expression expression;

    private final KosCollectorLogMessageHandler logMessageHandler;

    private final Collection<SourceColumn> sourceColumns = new LinkedHashSet<>();

    public ConstraintClauseExpression(ParsedSelect owner, Expression expression, KosCollectorLogMessageHandler logMessageHandler) {
        this.owner = owner;
        this.expression = expression;
        this.logMessageHandler = logMessageHandler;
        // The pre-processor's visitor runs on the expression here, at construction, so every later
        // lookup sees the expression after it has run.
        expression.accept(JSqlParser.PRE_PROCESSOR.getUnquoteMarkExpressionVisitor());
    }

    /**
     * Besides source columns, the expression may name a result column by alias or by position.
     */
    void resolve(SelectResolutionContext ctx) {
        // Passing true lets ORDER BY 1 or a result alias fall back to result columns, which the
        // owner sets before it resolves clauses.
        sourceColumns.addAll(owner.findSourceColumns(expression, ctx, true));
    }
}
