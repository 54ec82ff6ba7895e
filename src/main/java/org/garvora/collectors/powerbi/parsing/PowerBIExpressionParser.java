/*
 * Static entry points that turn Power Query and column expression text into lineage data. Each
 * grammar-based method runs the text through preProcessStatement and the generated lexer and
 * parser, and picks a start rule: let_expression, expression or section. It then hands the tree to
 * the matching visitor. Source, dataset-parameter and dataflow parsing catch any exception, log a
 * lineage warning built by the supplied handler, and return an empty result rather than null.
 * Column expressions are matched with a regular expression instead of the grammar.
 */
package org.garvora.collectors.powerbi.parsing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.commons.lang3.StringUtils;
import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.KosCollectorsTerms;
import org.garvora.collectors.powerbi.antlr4.PowerQueryLexer;
import org.garvora.collectors.powerbi.antlr4.PowerQueryParser;
import org.garvora.collectors.powerbi.model.adminapi.DataSourceExpression;
import org.garvora.collectors.powerbi.model.dataflow.DataflowQueryExpressions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for PowerBI expressions
 */
public class PowerBIExpressionParser {
    private static final Logger log = LoggerFactory.getLogger(PowerBIExpressionParser.class);

    /**
     * Parses the text with the let_expression rule and returns what DataSourceVisitor builds. On
     * any exception a new, empty DataSourceExpressionInfo is returned.
     */
    public static DataSourceExpressionInfo parseSourceExpression(String expression, KosCollectorLogMessageHandler logMessageHandler) {
        log.debug("Parsing source expression: " + expression);

        DataSourceExpressionInfo ret;
        try {
            PowerQueryParser parser = getParserFromExpression(expression);
            ParseTree tree = parser.let_expression();
            DataSourceVisitor visitor = new DataSourceVisitor();
            ret = visitor.visit(tree);
        } catch (Exception e){
            log.warn(logMessageHandler.handleWarningMessage(
                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                    "An unknown error occurred parsing source expression: " +
                            expression + ", no lineage will be parsed related to this expression.",
                    "See the log for more information.",
                    e
            ), e);
            ret = new DataSourceExpressionInfo();
        }


        return ret;
    }

    /**
     * Maps each parameter name to its parsed value. Entries missing a name or expression, or whose
     * value is null or empty, are left out, and a later entry with the same name overwrites an
     * earlier one.
     */
    public static Map<String, String> parseDatasetParameters(String datasetName,
                                                      DataSourceExpression[] parameterExpressions,
                                                             KosCollectorLogMessageHandler logMessageHandler){
        Map<String, String> parameters = new HashMap<>();

        // An exception stops the loop, but entries added before it stay in the returned map. A
        // null array also lands here and yields an empty map.
        try {
            Arrays.stream(parameterExpressions).forEach(expression -> {
                if (expression.getName() != null && expression.getExpression() != null) {
                    String value = parseParameter(expression.getExpression());
                    if (!StringUtils.isEmpty(value)) {
                        log.debug("Parsed dataset parameter: " + expression.getName() + " = " + value);
                        parameters.put(expression.getName(), value);
                    }

                }
            });
        }catch (Exception e){
            log.warn(logMessageHandler.handleWarningMessage(
                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                    "An unknown error occurred parsing parameters from dataset " +
                            datasetName + ", no parameters will be parsed for this dataset and lineage will be incomplete.",
                    "See the log for more information.",
                    e
            ), e);
        }

        return parameters;
    }

    /**
     * Returns the first base expression or rebuilt let text that ParameterVisitor finds, or null
     * if none is found. Unlike the other entry points, parse exceptions reach the caller.
     */
    public static String parseParameter(String expression){
        ParameterVisitor visitor = new ParameterVisitor();
        log.debug("Parsing dataset parameter from definition: " + expression);
        PowerQueryParser parser = getParserFromExpression(expression);
        ParseTree tree = parser.expression();

        return visitor.visit(tree);
    }

    /**
     * Dataflow documents are parsed from the section rule. On failure the result holds three empty
     * maps.
     */
    public static DataflowQueryExpressions parseDataflowQueryExpression(String expression, KosCollectorLogMessageHandler logMessageHandler){
        log.debug("Parsing dataflow expression: " + expression);

        DataflowQueryExpressions ret;
        try {
            PowerQueryParser parser = getParserFromExpression(expression);
            ParseTree tree = parser.section();
            DataflowQueryVisitor visitor = new DataflowQueryVisitor();
            ret = visitor.visit(tree);
        } catch (Exception e){
            log.warn(logMessageHandler.handleWarningMessage(
                            KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                            "An unknown error occurred parsing lineage from dataflow expression: " +
                                    expression + ", no lineage will be parsed related to this dataflow.",
                            "See the log for more information.",
                            e),
                    e);
            ret = new DataflowQueryExpressions(new HashMap<>(), new HashMap<>(), new HashMap<>());
        }

        return ret;
    }

    /**
     * Finds references of the forms Table[Column], 'Table'[Column] and bare [Column], where each
     * name starts with a letter. For example "SUM('Sales'[Amount]) + [Tax]" yields column Amount
     * with table Sales, and column Tax with no table.
     */
    public static List<DatasetColumnSourceInfo> parsePowerBiColumnExpression(String columnExpression) {
        final Pattern tableColumnPattern = Pattern.compile("(?:'?([a-zA-Z][a-zA-Z0-9-_ ]*)'?)?\\[([a-zA-Z][a-zA-Z0-9-_ ]*)\\]");
        return getMatchedColumnTableList(tableColumnPattern, columnExpression);
    }


    /**
     * Captures the table and column names from a power query expression. Eliminates dupes.
     *
     * @param pattern Pre-compiled regular expression.
     * @param expression The expression to parse.
     */
    private static List<DatasetColumnSourceInfo> getMatchedColumnTableList(Pattern pattern, String expression) {
        // Duplicates collapse through the set, using DatasetColumnSourceInfo's equals and
        // hashCode. The returned list is therefore not guaranteed to follow the order of
        // appearance.
        Set<DatasetColumnSourceInfo> columnTableNames = new HashSet<>();

        Matcher matcher = pattern.matcher(expression);

        while (matcher.find()) {
            // Group 1 is null when the reference has no table part, as in [Tax].
            String tableName = matcher.group(1) != null ? matcher.group(1) : null;
            String columnName = matcher.group(2);
            columnTableNames.add(new DatasetColumnSourceInfo(columnName, tableName));
        }

        return new ArrayList<>(columnTableNames);
    }


    /**
     * A new lexer, token stream and parser are built on every call, so no parsing state carries
     * over between expressions.
     */
    private static PowerQueryParser getParserFromExpression(String expression){
        String preProcessed = preProcessStatement(expression);

        PowerQueryLexer lexer = new PowerQueryLexer(CharStreams.fromString(preProcessed));
        final CommonTokenStream tokens = new CommonTokenStream(lexer);
        return new PowerQueryParser(tokens);
    }

    /**
     * Turns the escape forms for line feed, carriage return and tab into real characters before
     * lexing. The combined cr,lf form becomes one newline, while #(cr)#(lf) written separately
     * becomes two.
     */
    private static String preProcessStatement(String expression){
        return expression
                .replaceAll("#\\(lf\\)", "\n")
                .replaceAll("#\\(cr\\)", "\n")
                .replaceAll("#\\(tab\\)", "\t")
                .replaceAll("#\\(cr,lf\\)", "\n");
    }
}
