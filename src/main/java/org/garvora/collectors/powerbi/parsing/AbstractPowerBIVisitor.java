/*
 * Supplies a shared result model for the ANTLR Power Query visitors. visitTerminal turns tokens
 * into values, aggregateResult folds the results of a node's children into one value, and
 * visitChildren unwraps a result gathered alone. Subclasses therefore get Strings or lists without
 * handling tokens themselves. The static helpers strip quotes, recover source text and skip
 * wrapper nodes that have a single child.
 */
package org.garvora.collectors.powerbi.parsing;

import java.util.ArrayList;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.RuleNode;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.garvora.collectors.powerbi.antlr4.PowerQueryLexer;
import org.garvora.collectors.powerbi.antlr4.PowerQueryParserBaseVisitor;

/**
 * Base of the Power Query visitors. Literals and identifiers yield their unquoted text, other
 * tokens null; a node yields the non-null results of its children: one as it is, several Strings
 * joined with ";", anything else gathered in a List.
 */
public abstract class AbstractPowerBIVisitor extends PowerQueryParserBaseVisitor<Object> {

    /**
     * Strips the quotes around a text literal or quoted identifier: "a b" and #"a b" give a b. The
     * doubled quotes inside are kept. The result is a String typed as the caller needs (a String, or
     * an Object in a List of arguments).
     */
    @SuppressWarnings("unchecked")
    public static <T> T removeEscapedQuotes(String text) {
        if (text == null) {
            return null;
        }
        // A quoted identifier first loses its #, and then both forms go through the same quote
        // check.
        String value = text.startsWith("#\"") ? text.substring(1) : text;
        // Requiring a length above 1 leaves a lone quote character unchanged; unquoted text such
        // as an identifier also passes through as it is.
        return (T) (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value);
    }

    /**
     * The source text of a node, whitespace included (getText() drops the hidden tokens).
     */
    protected static String originalText(ParserRuleContext ctx) {
        // Reads the character interval from the first token to the last; an empty rule, whose stop
        // is null or ends before start, gives empty text.
        return ctx.stop == null || ctx.stop.getStopIndex() < ctx.start.getStartIndex() ? ""
                : ctx.start.getInputStream().getText(Interval.of(ctx.start.getStartIndex(), ctx.stop.getStopIndex()));
    }

    /**
     * Descends through nodes with a single rule child, e.g. from an argument down to its literal.
     */
    protected static ParseTree unwrap(ParseTree tree) {
        // Stops when the only child is a token or when a node has more or fewer than one child, so
        // the result is always the input or a rule node.
        while (tree != null && tree.getChildCount() == 1 && tree.getChild(0) instanceof ParserRuleContext) {
            tree = tree.getChild(0);
        }
        return tree;
    }

    @Override
    public Object visitTerminal(TerminalNode node) {
        // Punctuation and all other tokens give null, which aggregateResult then skips.
        return switch (node.getSymbol().getType()) {
            case PowerQueryLexer.TEXT_LITERAL, PowerQueryLexer.QUOTED_IDENTIFIER -> removeEscapedQuotes(node.getText());
            case PowerQueryLexer.IDENTIFIER, PowerQueryLexer.HASH_KEYWORD, PowerQueryLexer.NUMBER_LITERAL,
                    PowerQueryLexer.TRUE, PowerQueryLexer.FALSE -> node.getText();
            default -> null;
        };
    }

    @Override
    protected Object aggregateResult(Object aggregate, Object nextResult) {
        // A node whose children all yield null therefore yields null itself.
        if (nextResult == null) {
            return aggregate;
        } else if (aggregate == null) {
            // A child's own Results is wrapped in a new one, so it stays one entry instead of
            // having later siblings appended to it.
            return nextResult instanceof Results ? new Results(nextResult) : nextResult;
        } else if (aggregate instanceof String && nextResult instanceof String) {
            // Adjacent Strings are joined, e.g. children a, b and c give "a;b;c".
            return aggregate + ";" + nextResult;
        }
        // A String followed by a List gives the results ["a", list], and later results are
        // appended to them.
        Results results = aggregate instanceof Results r ? r : new Results(aggregate);
        results.add(nextResult);
        return results;
    }

    @Override
    public Object visitChildren(RuleNode node) {
        Object result = super.visitChildren(node);
        // A Results with one entry is unwrapped, so the parent sees the value itself; a plain List
        // from a child is never unwrapped.
        return result instanceof Results r && r.size() == 1 ? r.get(0) : result;
    }

    /**
     * The results gathered for one node, told apart from a List a child yielded.
     */
    private static final class Results extends ArrayList<Object> {
        /**
         * Always created with its first entry, which aggregateResult has in hand at that point.
         */
        Results(Object first) {
            add(first);
        }
    }
}
