/*
 * Holds a parsed INSERT or UPDATE and works out, for an UPDATE, which columns feed each written
 * column. Callers set updatedTable and fill allColumnsUpdateExpressions. parseUpdateResultColumns
 * then builds columns and the parallel updateValues list, and resolveUpdateSubselects, called
 * last, adds sources to those columns in place. Index i of columns always pairs with index i of
 * updateValues.
 */
package org.garvora.collectors.jdbc.parsing;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.SubSelect;
import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.collectors.jdbc.JdbcCollectorContext;

/**
 * An INSERT or UPDATE statement: the table it writes, the columns it writes and, for an INSERT,
 * the select that gives the values.
 */
@Getter
public class ParsedInsertUpdate {

    private final String sql;

    private final KosCollectorLogMessageHandler logMessageHandler;

    @Setter
    private ParsedTable updatedTable;

    @Setter
    private ParsedSelect parsedSelect;

    private final List<InsertUpdateResultColumn> columns = new ArrayList<>();

    private final List<AllColumnsUpdateExpression> allColumnsUpdateExpressions = new ArrayList<>();

    /**
     * The value assigned to each of the UPDATE's columns, in the same order.
     */
    @Getter(lombok.AccessLevel.NONE)
    private final List<UpdateValue> updateValues = new ArrayList<>();

    public ParsedInsertUpdate(String sql, KosCollectorLogMessageHandler logMessageHandler) {
        this.sql = sql;
        this.logMessageHandler = logMessageHandler;
    }

    /**
     * One result column per SET column. In SET (a, b) = (SELECT x, y ...), a takes the
     * sub-select's first column and b its second.
     */
    public void parseUpdateResultColumns() {
        // Clearing both lists makes a repeated call rebuild rather than append, which keeps the
        // two lists aligned.
        columns.clear();
        updateValues.clear();
        allColumnsUpdateExpressions.forEach(u -> {
            for (int i = 0; i < u.getColumns().size(); i++) {
                Column c = u.getColumns().get(i);
                columns.add(InsertUpdateResultColumn.builder()
                        .name(c.getColumnName())
                        .tableName(c.getTable() != null ? c.getTable().getName() : null)
                        .schemaName(c.getTable() != null ? c.getTable().getSchemaName() : null)
                        .databaseName(c.getTable() != null && c.getTable().getDatabase() != null ?
                                c.getTable().getDatabase().getDatabaseName() : null)
                        .build());
                // When the counts match, column i takes expression i with index -1. Otherwise
                // every column shares the first expression and records its own position. For
                // example, SET (a, b) = (SELECT x, y FROM t) has one expression for two columns,
                // so b gets that sub-select with index 1. An empty expression list gives a null
                // value, which resolution skips.
                boolean oneEach = u.getExpressions().size() == u.getColumns().size();
                updateValues.add(new UpdateValue(oneEach ? u.getExpressions().get(i) :
                        u.getExpressions().isEmpty() ? null : u.getExpressions().get(0), oneEach ? -1 : i));
            }
        });
    }

    /**
     * Fills the source columns of each updated column: the updated table's columns its value
     * names, and the columns its sub-selects read, which may refer to the updated table.
     * Problems are reported through the resolution context's error handler.
     */
    public void resolveUpdateSubselects(JdbcCollectorContext collectorContext, SelectResolutionContext ctx) {
        // Without a target table nothing is resolved, and every column keeps an empty source list.
        if (updatedTable == null) {
            return;
        }
        // A synthetic SELECT * over the updated table gives a resolved scope holding that table's
        // columns. Unqualified names in SET values, and correlated sub-selects through outer,
        // resolve against it.
        ParsedSelect target = new ParsedSelect(sql);
        target.getFromTables().put(updatedTable.getName(), updatedTable);
        target.getFromTablesOrder().add(updatedTable.getName());
        target.getSelectItems().add(new AllColumnsSelectExpression(target, logMessageHandler));
        // A metadata failure is reported, not rethrown. The target then has no sources, so each
        // later lookup fails and is reported as unresolved.
        try {
            target.resolve(ctx);
        } catch (SQLException e) {
            ctx.getErrorHandler().handleError(ctx.getLogMessageHandler(),
                    "Unable to find the columns of updated table " + updatedTable.getName(), e);
        }
        for (int i = 0; i < columns.size(); i++) {
            UpdateValue value = updateValues.get(i);
            List<SourceColumn> sourceColumns = columns.get(i).getSourceColumns();
            if (value.expression() == null) {
                continue;
            }
            // The visitor walks the whole value, so SET c = a + (SELECT ...) collects both a's
            // sources and the sub-select's.
            value.expression().accept(new ExpressionVisitorAdapter() {
                @Override
                public void visit(Column column) {
                    SelectResultColumn found = target.findColumn(column, ctx);
                    if (found != null) {
                        sourceColumns.addAll(found.getSourceColumns());
                    } else {
                        target.reportUnresolvedColumn(column, ctx);
                    }
                }

                @Override
                public void visit(SubSelect subSelect) {
                    ParsedSelect inner = ParsedSelect.parseSubSelect(subSelect, ctx, collectorContext.getSqlPreprocessor());
                    inner.setOuter(target);
                    // The recorded index applies only when the sub-select is the entire value; a
                    // sub-select nested in a larger expression contributes everything it reads.
                    // The reparse uses the collector's SQL preprocessor, and no CTEs are passed.
                    sourceColumns.addAll(ParsedSelect.resolveSubSelect(inner, ctx, Map.of(),
                            subSelect == value.expression() ? value.index() : -1));
                }
            });
        }
    }

    /**
     * An index of -1 means the expression is the value of this column alone.
     */
    private record UpdateValue(Expression expression, int index) {
    }
}
