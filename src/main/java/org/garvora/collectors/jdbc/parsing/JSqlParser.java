/*
 * Turns SQL text into ParsedSelect or ParsedInsertUpdate objects by parsing it with JSqlParser and
 * walking the statement tree with two inner visitors. The select and create-view paths first run
 * the text through the configured preprocessor function, while the insert and update paths parse
 * the raw text. SelectVisitor fills the ParsedSelect it was built with: from-tables, joins, WITH
 * items, sub-selects, set-operation members, select items and clause expressions.
 * InsertUpdateVisitor records the target table and columns, and for INSERT ... SELECT it parses
 * the select text again through parseSelectStatement. Parse exceptions are passed to the
 * ErrorHandler together with the log message handler.
 */
package org.garvora.collectors.jdbc.parsing;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.StatementVisitorAdapter;
import net.sf.jsqlparser.statement.create.view.CreateView;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitorAdapter;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.TableFunction;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

import org.apache.commons.lang3.StringUtils;
import org.garvora.KosCollectorLogMessageHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SqlParser implementation that uses the 3rd party parser JSqlParser, which is not guaranteed to parse any
 * given sql statement, and some statements cannot be parsed without first pre-processing.  A given instance
 * of this class can be used to try parsing a number of SQL statements.
 */
public final class JSqlParser implements SqlParser {

    private static final Logger log = LoggerFactory.getLogger(JSqlParser.class);

    /**
     * One shared instance for all parsers. Its unquote-mark visitor is applied in
     * handleSelectItems whatever preprocessor function a parser was constructed with.
     */
    public static final PreProcessor PRE_PROCESSOR = new PreProcessor();

    /**
     * Binds PRE_PROCESSOR.preProcessSql as a function that callers can pass to either constructor.
     */
    public static final Function<String,String> DEFAULT_PREPROCESSOR = PRE_PROCESSOR::preProcessSql;

    private final ErrorHandler errorHandler;

    private final Function<String, String> sqlPreprocessor;

    private final KosCollectorLogMessageHandler logMessageHandler;

    /**
     * Uses ErrorHandler.DEFAULT for parse failures.
     */
    public JSqlParser(KosCollectorLogMessageHandler logMessageHandler, Function<String,String> sqlPreprocessor) {
        this(ErrorHandler.DEFAULT, logMessageHandler, sqlPreprocessor);
    }

    public JSqlParser(ErrorHandler errorHandler,
                      KosCollectorLogMessageHandler logMessageHandler,
                      Function<String, String> sqlPreprocessor) {
        this.errorHandler = errorHandler;
        this.logMessageHandler = logMessageHandler;
        this.sqlPreprocessor  = sqlPreprocessor;
    }

    public String preProcessSql(String sql) {
        return sqlPreprocessor.apply(sql);
    }

    /**
     * Returns null only for null or empty input. Otherwise the ParsedSelect is created before the
     * try block and returned even when parsing fails, so callers can receive an empty object. It
     * holds the original sql, not the preprocessed text.
     */
    @Override
    public ParsedSelect parseSelectStatement(String sql) {
        ParsedSelect ret = null;
        if (!StringUtils.isEmpty(sql)) {
            String cleanSql = preProcessSql(sql);
            ret = new ParsedSelect(sql);
            try {
                // Only a Select fills ret, because SelectVisitor overrides visit(Select) alone.
                // Any other statement kind parses but leaves ret empty.
                CCJSqlParserUtil.parse(cleanSql).accept(new SelectVisitor(ret));
            }
            catch (JSQLParserException e) {
                errorHandler.handleError(logMessageHandler, "Unable to parse select statement: " + sql, e);
            }
        }
        return ret;
    }

    /**
     * Unlike parseSelectStatement, returns null when parsing fails, because ret is assigned only
     * after parse succeeds. A statement that parses but is not CREATE VIEW yields an empty
     * ParsedSelect.
     */
    @Override
    public ParsedSelect parseCreateViewStatement(String sql) {
        ParsedSelect ret = null;
        if (!StringUtils.isEmpty(sql)) {
            String cleanSql = preProcessSql(sql);
            ParsedSelect parsedSelect = new ParsedSelect(sql);
            try {
                CCJSqlParserUtil.parse(cleanSql).accept(new StatementVisitorAdapter() {
                    @Override
                    public void visit(CreateView createView) {
                        // The view's query is given straight to SelectVisitor.visit(Select), so it
                        // is handled exactly as a top-level select would be.
                        new SelectVisitor(parsedSelect).visit(createView.getSelect());
                    }
                });
                ret = parsedSelect;
            }
            catch (JSQLParserException e) {
                errorHandler.handleError(logMessageHandler, "Unable to parse create-view statement: " + sql, e);
            }
        }
        return ret;
    }

    /**
     * Parses sql without the preprocessor. Returns null for empty input or a parse failure, and an
     * empty result when the statement is not an INSERT.
     */
    public ParsedInsertUpdate parseInsertStatements(String sql) {
        ParsedInsertUpdate ret = null;
        if (!StringUtils.isEmpty(sql)) {
            ParsedInsertUpdate parsedInsertUpdate = new ParsedInsertUpdate(sql, logMessageHandler);
            try {
                CCJSqlParserUtil.parse(sql).accept(new StatementVisitorAdapter() {
                    @Override
                    public void visit(Insert insert) {
                        new InsertUpdateVisitor(parsedInsertUpdate).visit(insert);
                    }
                });
                ret = parsedInsertUpdate;
            }
            catch (JSQLParserException e) {
                errorHandler.handleError(logMessageHandler, "Unable to parse insert statement: " + sql, e);
            }
        }
        return ret;
    }

    /**
     * Mirrors parseInsertStatements for UPDATE. No preprocessing; null on empty input or parse
     * failure.
     */
    public ParsedInsertUpdate parseUpdateStatements(String sql) {
        ParsedInsertUpdate ret = null;
        if (!StringUtils.isEmpty(sql)) {
            ParsedInsertUpdate parsedInsertUpdate = new ParsedInsertUpdate(sql, logMessageHandler);
            try {
                CCJSqlParserUtil.parse(sql).accept(new StatementVisitorAdapter() {
                    @Override
                    public void visit(Update update) {
                        new InsertUpdateVisitor(parsedInsertUpdate).visit(update);
                    }
                });
                ret = parsedInsertUpdate;
            }
            catch (JSQLParserException e) {
                errorHandler.handleError(logMessageHandler, "Unable to parse update statement: " + sql, e);
            }
        }
        return ret;
    }

    private class InsertUpdateVisitor extends StatementVisitorAdapter {

        private final ParsedInsertUpdate parsedInsertUpdate;

        public InsertUpdateVisitor(ParsedInsertUpdate parsedInsertUpdate) {
            this.parsedInsertUpdate = parsedInsertUpdate;
        }

        @Override
        public void visit(Insert insert) {
            // Sets the target table. A second call would replace it, so one statement has one
            // updated table.
            handleTable(parsedInsertUpdate, insert.getTable());
            // The column list is optional, as in INSERT INTO t VALUES (...), and then no result
            // columns are added here.
            if (insert.getColumns() != null) {
                // Table, schema and database stay null for an unqualified column. For example, a
                // column x gives name "x" with a null tableName.
                insert.getColumns().forEach(c -> parsedInsertUpdate.getColumns().add(InsertUpdateResultColumn.builder()
                        .name(c.getColumnName())
                        .tableName(c.getTable() != null ? c.getTable().getName() : null)
                        .schemaName(c.getTable() != null ? c.getTable().getSchemaName() : null)
                        .databaseName(c.getTable() != null && c.getTable().getDatabase() != null ?
                                c.getTable().getDatabase().getDatabaseName() : null)
                        .build()));
            }
            // The select is rendered back to text and parsed again through parseSelectStatement.
            // It therefore goes through the preprocessor and the same error handling as a
            // standalone select.
            if (insert.getSelect() != null) {
                ParsedSelect parsedSelect = parseSelectStatement(insert.getSelect().toString());
                parsedInsertUpdate.setParsedSelect(parsedSelect);
            }
        }

        @Override
        public void visit(Update update) {
            handleTable(parsedInsertUpdate, update.getTable());
            handleUpdateSets(parsedInsertUpdate, update.getUpdateSets());
        }

        private void handleTable(ParsedInsertUpdate parsedInsertUpdate, Table table) {
            // The updated table carries the database, schema and bare table name. Aliases are not
            // kept here.
            parsedInsertUpdate.setUpdatedTable(ParsedTable.builder()
                    .databaseName(table.getDatabase().getDatabaseName())
                    .schemaName(table.getSchemaName())
                    .name(table.getName())
                    .build());
        }

        /**
         * Each UpdateSet becomes one AllColumnsUpdateExpression holding that set's column list and
         * expression list. For example, columns [a, b] with expressions [1, 2] become a single
         * entry with both lists.
         */
        private void handleUpdateSets(ParsedInsertUpdate parsedInsertUpdate, List<UpdateSet> updateSets) {
            if (updateSets != null) {
                updateSets.forEach(u -> {
                    AllColumnsUpdateExpression allColumnsUpdateExpression = new AllColumnsUpdateExpression();
                    allColumnsUpdateExpression.setColumns(u.getColumns());
                    allColumnsUpdateExpression.setExpressions(u.getExpressions());
                    parsedInsertUpdate.getAllColumnsUpdateExpressions().add(allColumnsUpdateExpression);
                });
                // Runs only after every set has been added, so the result columns are derived from
                // the complete list. It is skipped entirely when updateSets is null.
                parsedInsertUpdate.parseUpdateResultColumns();
            }
        }

    }

    private class SelectVisitor extends StatementVisitorAdapter {

        private final ParsedSelect parsedSelect;

        public SelectVisitor(ParsedSelect parsedSelect) {
            this.parsedSelect = parsedSelect;
        }

        @Override
        public void visit(Select select) {
            // WITH items are registered before the main body is walked.
            handleWithItems(parsedSelect, select.getWithItemsList());
            handleSelectBody(parsedSelect, select.getSelectBody());
        }

        /**
         * Recursive: each WITH item gets its own ParsedSelect, including any nested WITH items,
         * and is stored under its name. The order list keeps the declaration order beside the
         * name-keyed map. A repeated name replaces the map entry but appears twice in the order
         * list.
         */
        private void handleWithItems(ParsedSelect parsedSelect, List<WithItem> withItemsList) {
            if (withItemsList != null) {
                withItemsList.forEach(w -> {
                    SubSelect subSelect = w.getSubSelect();
                    ParsedSelect namedSubParsedSelect = new ParsedSelect(subSelect.toString());
                    handleWithItems(namedSubParsedSelect, subSelect.getWithItemsList());
                    handleSelectBody(namedSubParsedSelect, subSelect.getSelectBody());
                    parsedSelect.getNamedSubSelects().put(w.getName(), namedSubParsedSelect);
                    parsedSelect.getNamedSubSelectOrder().add(w.getName());
                });
            }
        }

        /**
         * A PlainSelect fills this ParsedSelect directly. A set operation such as UNION builds one
         * child ParsedSelect per member, recursively, and any other body type goes to the error
         * handler.
         */
        private void handleSelectBody(ParsedSelect parsedSelect, SelectBody selectBody) {
            if (selectBody instanceof PlainSelect plainSelect) {
                // From-items and joins are recorded before the select items and clause
                // expressions, which are all built with parsedSelect.
                handleFromItem(parsedSelect, plainSelect.getFromItem());
                handleJoins(parsedSelect, plainSelect);
                handleSelectItems(parsedSelect, plainSelect.getSelectItems());
                handleGroupBy(parsedSelect, plainSelect.getGroupBy());
                handleOrderBy(parsedSelect, plainSelect.getOrderByElements());
                handleHaving(parsedSelect, plainSelect.getHaving());
                handleWhere(parsedSelect, plainSelect.getWhere());
            }
            else if (selectBody instanceof SetOperationList sol) {
                sol.getSelects().forEach(setMember -> {
                    // Set members are built through the builder with only rawSql, rather than
                    // through the constructor used elsewhere.
                    ParsedSelect setParsedSelect = ParsedSelect.builder().rawSql(setMember.toString()).build();
                    handleSelectBody(setParsedSelect, setMember);
                    // Members are appended in statement order. For example, A UNION B adds two
                    // children, A first.
                    parsedSelect.getSetOperationList().add(setParsedSelect);
                });
            }
            else {
                errorHandler.handleError(logMessageHandler, "Cannot currently handle select body objects of type " +
                        selectBody.getClass().getName());
            }
        }

        /**
         * WHERE is wrapped only when present. HAVING, ORDER BY and GROUP BY below follow the same
         * pattern.
         */
        private void handleWhere(ParsedSelect parsedSelect, Expression whereExpression) {
            if (whereExpression != null) {
                parsedSelect.setWhereExpression(new ConstraintClauseExpression(parsedSelect,
                        whereExpression, logMessageHandler));
            }
        }

        private void handleHaving(ParsedSelect parsedSelect, Expression havingExpression) {
            if (havingExpression != null) {
                parsedSelect.setHavingExpression(new ConstraintClauseExpression(parsedSelect,
                        havingExpression, logMessageHandler));
            }
        }

        /**
         * Only each element's expression is kept. ASC/DESC and null ordering are not recorded.
         */
        private void handleOrderBy(ParsedSelect parsedSelect,
                                   List<OrderByElement> orderByElements) {
            if (orderByElements != null) {
                orderByElements.forEach(o -> {
                    parsedSelect.getOrderByExpressions().add(new ConstraintClauseExpression(parsedSelect,
                            o.getExpression(), logMessageHandler));
                });
            }
        }

        private void handleGroupBy(ParsedSelect parsedSelect, GroupByElement groupBy) {
            if (groupBy != null) {
                ExpressionList expressionList = groupBy.getGroupByExpressionList();
                // Each GROUP BY expression becomes its own ConstraintClauseExpression, so GROUP BY
                // a, b adds two entries.
                expressionList.getExpressions().forEach(expression -> {
                    parsedSelect.getGroupByExpressions().add(new ConstraintClauseExpression(parsedSelect,
                            expression, logMessageHandler));
                });
            }
        }

        /**
         * selectItems is iterated without a null check, so a PlainSelect must always supply a
         * list. Three kinds of item are told apart: expressions, * and table.*.
         */
        private void handleSelectItems(ParsedSelect parsedSelect, List<SelectItem> selectItems) {
            selectItems.forEach(selectItem -> {
                if (selectItem instanceof SelectExpressionItem) {
                    selectItem.accept(new SelectItemVisitorAdapter() {
                        @Override
                        public void visit(SelectExpressionItem selectExpressionItem) {
                            // PRE_PROCESSOR's unquote-mark visitor runs over the expression before
                            // it is wrapped as an AtomicSelectExpression.
                            selectExpressionItem.getExpression().accept(PRE_PROCESSOR.getUnquoteMarkExpressionVisitor());
                        }
                    });
                    parsedSelect.getSelectItems().add(
                            AtomicSelectExpression.from((SelectExpressionItem) selectItem,
                                    parsedSelect, logMessageHandler));
                }
                else if (selectItem instanceof AllColumns) {
                    parsedSelect.getSelectItems().add(
                            new AllColumnsSelectExpression(parsedSelect, logMessageHandler));
                }
                else {
                    // Any item that is neither an expression nor * is cast to AllTableColumns. Its
                    // reference is the alias if there is one, else the fully qualified name, e.g.
                    // s.t.* gives "s.t".
                    AllTableColumns allTableColumns = (AllTableColumns) selectItem;
                    Table table = allTableColumns.getTable();
                    String ref = table.getAlias() != null ? table.getAlias().getName() : table.getFullyQualifiedName();
                    parsedSelect.getSelectItems().add(
                            new AllTableColumnsSelectExpression(parsedSelect, ref, logMessageHandler));
                }
            });
        }

        /**
         * Table right items are registered as from-tables. For USING joins, the same column set is
         * stored under both sides' names, and the left side is always the select's main from-item.
         */
        private void handleJoins(ParsedSelect parsedSelect, PlainSelect plainSelect) {
            List<Join> joins = plainSelect.getJoins();
            if (joins != null) {
                joins.forEach(join -> {
                    FromItem rightItem = join.getRightItem();
                    if (rightItem instanceof Table rightItemTable) {

                        handleTable(parsedSelect, rightItemTable);

                        if (join.getUsingColumns() != null && !join.getUsingColumns().isEmpty()) {
                            FromItem leftItem = plainSelect.getFromItem();
                            if (leftItem instanceof Table leftItemTable) {
                                // These keys use the alias or the bare name, while handleTable
                                // keys from-tables by alias or fully qualified name. For example,
                                // an unaliased s.t is "t" here but "s.t" in fromTables.
                                String leftItemName = leftItemTable.getAlias() == null ? leftItemTable.getName() :
                                        leftItemTable.getAlias().getName();
                                String rightItemName = rightItemTable.getAlias() == null ? rightItemTable.getName() :
                                        rightItemTable.getAlias().getName();
                                Set<String> usingColumnNames = join.getUsingColumns().stream().map(Column::getColumnName)
                                        .collect(Collectors.toSet());
                                // For example, FROM a x JOIN b USING (id) stores x -> {id} and b
                                // -> {id}. A later USING join with the same left name replaces the
                                // earlier set.
                                parsedSelect.getJoinUsings().put(leftItemName, usingColumnNames);
                                parsedSelect.getJoinUsings().put(rightItemName, usingColumnNames);
                            }
                            else {
                                errorHandler.handleError(logMessageHandler, "Cannot currently handle nested joins with " +
                                        "USING clause");
                            }
                        }
                    }
                    else if (rightItem instanceof SubSelect rightItemSubSelect) {
                        handleSubSelect(parsedSelect, rightItemSubSelect);
                    }
                    else {
                        errorHandler.handleError(logMessageHandler, "Cannot currently handle joined from-items of type " +
                                rightItem.getClass().getName());
                    }
                });
            }
        }

        private void handleFromItem(ParsedSelect parsedSelect, FromItem fromItem) {
            if (fromItem != null) {
                if (fromItem instanceof Table) {
                    handleTable(parsedSelect, (Table) fromItem);
                }
                else if (fromItem instanceof SubJoin subJoin) {
                    // A parenthesised join is flattened: its left item and each joined right item
                    // are handled as plain from-items. Join conditions are not recorded.
                    handleFromItem(parsedSelect, subJoin.getLeft());
                    subJoin.getJoinList().forEach(j -> {
                        handleFromItem(parsedSelect, j.getRightItem());
                    });
                }
                else if (fromItem instanceof SubSelect subSelect) {
                    handleSubSelect(parsedSelect, subSelect);
                } else if (fromItem instanceof TableFunction tableFunction) {
                    // Table functions are only logged and add no from-table.
                    log.info("Table function '" + tableFunction.getFunction().getName() + "' encountered; harvesting of " +
                            "lineage inside table functions is not currently supported.");
                }
                else {
                    errorHandler.handleError(logMessageHandler, "Cannot currently handle from-items of type " +
                            fromItem.getClass().getName());
                }
            }
            else {
                // Reached for a select without FROM, such as SELECT 1.
                log.info("SQL select statement has no from-items");
            }
        }

        /**
         * A sub-select is parsed into its own ParsedSelect and registered twice: as an inner
         * sub-select and as a from-table. The key is the alias, or the select body text when there
         * is no alias.
         */
        private void handleSubSelect(ParsedSelect parsedSelect, SubSelect subSelect) {
            ParsedSelect namedSubParsedSelect = new ParsedSelect(subSelect.toString());
            handleWithItems(namedSubParsedSelect, subSelect.getWithItemsList());
            handleSelectBody(namedSubParsedSelect, subSelect.getSelectBody());
            String ref = subSelect.getAlias() != null ? subSelect.getAlias().getName() :
                    subSelect.getSelectBody().toString();
            parsedSelect.getInnerSubSelects().put(ref, namedSubParsedSelect);
            parsedSelect.getInnerSubSelectsOrder().add(ref);
            // The from-table entry has no database or schema and populateColumns set to false. Its
            // columns come from the inner ParsedSelect.
            parsedSelect.getFromTables().put(ref, ParsedTable.builder().databaseName(null).schemaName(null).name(ref)
                    .populateColumns(false)
                    .build());
            parsedSelect.getFromTablesOrder().add(ref);
        }

        /**
         * The key is the alias, else the fully qualified name. A repeated key replaces the map
         * entry but is added to the order list again.
         */
        private void handleTable(ParsedSelect parsedSelect, Table table) {
            String ref = table.getAlias() != null ? table.getAlias().getName() : table.getFullyQualifiedName();
            parsedSelect.getFromTables().put(ref, ParsedTable.builder()
                    .databaseName(table.getDatabase().getDatabaseName())
                    .schemaName(table.getSchemaName())
                    .name(table.getName())
                    .build());
            parsedSelect.getFromTablesOrder().add(ref);
        }

    }

}
