/*
 * Turns one parsed select expression into exactly one result column. from copies the expression
 * and the alias name out of JSqlParser's item. resolve either reuses the owner's matching column
 * under the alias, or builds an expression column whose sources are every column the expression
 * mentions.
 */
package org.garvora.collectors.jdbc.parsing;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import org.garvora.KosCollectorLogMessageHandler;

/**
 * A select item that is a single expression, with its alias if it has one.
 */
@Getter
public class AtomicSelectExpression extends SelectExpression {

    private final Expression expression;

    private final String alias;

    private AtomicSelectExpression(ParsedSelect owner, Expression expression, String alias,
                                   KosCollectorLogMessageHandler logMessageHandler) {
        super(owner, logMessageHandler);
        this.expression = expression;
        this.alias = alias;
    }

    public static AtomicSelectExpression from(SelectExpressionItem item, ParsedSelect owner,
                                              KosCollectorLogMessageHandler logMessageHandler) {
        return new AtomicSelectExpression(owner, item.getExpression(),
                item.getAlias() != null ? item.getAlias().getName() : null, logMessageHandler);
    }

    /**
     * A plain column takes the name and the sources of the column it names, so a column of a
     * sub-select that is an expression stays one. Any other expression is an expression column
     * reading every column it mentions; without an alias, the context names it.
     */
    @Override
    List<SelectResultColumn> resolve(SelectResolutionContext ctx, int position) {
        // The alias goes through the column-identifier converter so it compares like other column
        // names; null means the item has no alias.
        String name = alias != null ? ctx.getColumnLiteralIdentifierConverter().convertLiteralIdentifier(alias) : null;
        SelectResultColumn ret;
        if (expression instanceof Column column) {
            SelectResultColumn found = getOwner().findColumn(column, ctx);
            // An unknown column is reported but still yields a column named after the reference
            // with no sources, so the positions of later items stay right.
            if (found == null) {
                getOwner().reportUnresolvedColumn(column, ctx);
                found = SelectResultColumn.builder().name(ParsedSelect.columnName(ctx, column.getColumnName())).build();
            }
            // With SELECT a AS b, the result is named b but carries a's sources.
            ret = found.copy(name != null ? name : found.getName());
        } else {
            // position is the 1-based result index, counted after any earlier star expansions. The
            // expression is searched as a non-constraint, so no name falls back to result aliases
            // or positions.
            ret = SelectResultColumn.builder()
                    .name(name != null ? name : ctx.getUnaliasedExpressionNameConverter()
                            .convertUnaliasedExpressionName(expression.toString(), position))
                    .sourceColumns(new ArrayList<>(getOwner().findSourceColumns(expression, ctx, false)))
                    .expressionColumn(true)
                    .expressionFormula(expression.toString())
                    .build();
        }
        return List.of(ret);
    }
}
