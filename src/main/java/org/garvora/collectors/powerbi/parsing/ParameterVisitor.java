/*
 * Extracts a dataset parameter's value from its parsed expression and returns it from visit. The
 * first base expression reached becomes primarySourceExpression, with escaped quotes removed. Once
 * set, the value is never replaced, so only the first match counts.
 */
package org.garvora.collectors.powerbi.parsing;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.garvora.collectors.powerbi.antlr4.PowerQueryParser;

@Data
@EqualsAndHashCode(callSuper = false)
public class ParameterVisitor extends AbstractPowerBIVisitor{
    private String primarySourceExpression;

    @Override
    public String visit(ParseTree tree) {
        super.visit(tree);
        return primarySourceExpression;
    }

    @Override
    public Object visitBase_expression(PowerQueryParser.Base_expressionContext ctx) {
        if(primarySourceExpression == null && ctx.getText() != null)
            primarySourceExpression = removeEscapedQuotes(ctx.getText());
        return super.visitBase_expression(ctx);
    }

    @Override
    public Object visitLet_expression(PowerQueryParser.Let_expressionContext ctx) {
        DataSourceVisitor dataSourceVisitor = new DataSourceVisitor();
        if(primarySourceExpression == null)
            primarySourceExpression = "let " + (ctx.field_list()!=null ? ctx.field_list().getText() : "") +
                    (ctx.expression() != null ? " in " + ctx.expression().getText() : "");
        return null;
    }
}
