/*
 * Walks a parsed dataflow section document and sorts each member into one of three maps, which
 * visit hands back together only after super.visit has walked the whole tree. A member whose
 * expression is a let expression keeps both its source text and the data source found by a fresh
 * DataSourceVisitor, under the same name. Any other member becomes a parameter when a fresh
 * ParameterVisitor yields a value for it. The maps are instance fields that are never cleared, so
 * a second visit call adds to the results of the first.
 */
package org.garvora.collectors.powerbi.parsing;

import java.util.HashMap;
import java.util.Map;

import org.antlr.v4.runtime.tree.ParseTree;
import org.garvora.collectors.powerbi.antlr4.PowerQueryParser;
import org.garvora.collectors.powerbi.model.dataflow.DataflowQueryExpressions;

/**
 * Reads a dataflow's section document: each let query becomes a table expression with its parsed
 * source, each other member a parameter value.
 */
public class DataflowQueryVisitor extends AbstractPowerBIVisitor {
    private final Map<String, DataSourceExpressionInfo> tableSources = new HashMap<>();
    private final Map<String, String> tableExpressions = new HashMap<>();
    private final Map<String, String> parameters = new HashMap<>();

    @Override
    public DataflowQueryExpressions visit(ParseTree tree) {
        super.visit(tree);
        return new DataflowQueryExpressions(tableSources, tableExpressions, parameters);
    }

    @Override
    public Object visitSection_member(PowerQueryParser.Section_memberContext ctx) {
        String name = removeEscapedQuotes(ctx.section_member_name().getText());
        // A member with no expression is dropped before anything is stored.
        if (ctx.expression() == null) {
            return null;
        } else if (ctx.expression().let_expression() != null) {
            tableExpressions.put(name, originalText(ctx.expression()));
            tableSources.put(name, new DataSourceVisitor().visit(ctx.expression()));
        } else {
            String value = new ParameterVisitor().visit(ctx.expression());
            // A null from ParameterVisitor leaves the name out of parameters rather than storing a
            // null value.
            if (value != null) {
                parameters.put(name, value);
            }
        }
        return null;
    }
}
