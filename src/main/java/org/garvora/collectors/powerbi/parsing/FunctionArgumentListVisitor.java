/*
 * Classifies each argument of an argument list by the parse node that unwrap returns and appends
 * it to the list for its kind, keeping source order within each list but not across lists. The
 * lists are protected and filled in place, so subclasses read them after a visit.
 */
package org.garvora.collectors.powerbi.parsing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.antlr.v4.runtime.tree.ParseTree;
import org.garvora.collectors.powerbi.antlr4.PowerQueryParser;

/**
 * Sorts the arguments of the first argument list it reaches: identifiers (step or query names),
 * lists of literals (column lists) and the other literal arguments. Nested invocations are not
 * entered.
 */
public class FunctionArgumentListVisitor extends AbstractPowerBIVisitor {
    protected final List<List<String>> columnLists = new ArrayList<>();
    protected final List<String> remainingArguments = new ArrayList<>();
    protected final List<String> identifiers = new ArrayList<>();

    @Override
    public Object visitArgument_list(PowerQueryParser.Argument_listContext ctx) {
        for (PowerQueryParser.ExpressionContext argument : ctx.expression()) {
            ParseTree value = unwrap(argument);
            if (value instanceof PowerQueryParser.List_expressionContext list) {
                // Only literal items are kept, and a null from removeEscapedQuotes is filtered
                // out, so a list argument can yield a shorter or even empty column list, which is
                // still added.
                columnLists.add(list.item().stream().map(item -> unwrap(item))
                        .filter(PowerQueryParser.Literal_expressionContext.class::isInstance)
                        .map(item -> AbstractPowerBIVisitor.<String>removeEscapedQuotes(item.getText())).filter(Objects::nonNull).toList());
            } else if (value instanceof PowerQueryParser.IdentifierContext) {
                // Step or query names are recorded here after removeEscapedQuotes strips their
                // escaped quoting.
                identifiers.add(removeEscapedQuotes(value.getText()));
            } else if (value instanceof PowerQueryParser.Literal_expressionContext) {
                // An argument of any other node type matches none of the three branches and is not
                // recorded in any list.
                remainingArguments.add(removeEscapedQuotes(value.getText()));
            }
        }
        return null;
    }
}
