/*
 * Models one SELECT and resolves it into result columns, each listing the table columns it reads.
 * Callers fill the maps, order lists and items. resolve then resolves the CTEs in order, builds a
 * source per from-item, resolves the select items and finally the clauses. Select items call back
 * into expandAllColumns, expandTableColumns and findColumn, which read sources and so work only
 * during or after resolve. Sub-selects inside expressions are reparsed, chained through outer and
 * resolved with the visible CTEs.
 */
package org.garvora.collectors.jdbc.parsing;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.SubSelect;

/**
 * A select statement as JSqlParser fills it: named sub-selects (CTEs), from-items, select items,
 * constraint clauses, or the members of a set operation. resolve() finds the columns of every
 * from-item and works out the result columns and the table columns each of them reads.
 */
@Getter
public class ParsedSelect {

    private final String rawSql;

    /**
     * Keyed by the name as written. namedSubSelectOrder keeps declaration order, which resolve
     * follows so that later CTEs can see earlier ones.
     */
    private final Map<String, ParsedSelect> namedSubSelects = new HashMap<>();

    private final List<String> namedSubSelectOrder = new ArrayList<>();

    /**
     * Looked up by the from-item's reference, the same key that fromTables uses.
     */
    private final Map<String, ParsedSelect> innerSubSelects = new HashMap<>();

    private final List<String> innerSubSelectsOrder = new ArrayList<>();

    /**
     * Keyed by reference; findSources drops duplicate references in fromTablesOrder and keeps the
     * first.
     */
    private final Map<String, ParsedTable> fromTables = new HashMap<>();

    private final List<String> fromTablesOrder = new ArrayList<>();

    /**
     * When this list is non-empty the select is a set operation, and resolve ignores its own items
     * and from-items.
     */
    private final List<ParsedSelect> setOperationList = new ArrayList<>();

    private final List<SelectExpression> selectItems = new ArrayList<>();

    /**
     * Maps a from-item reference or table name to the column names of its join's USING list.
     */
    private final Map<String, Set<String>> joinUsings = new HashMap<>();

    private final List<ConstraintClauseExpression> groupByExpressions = new ArrayList<>();

    private final List<ConstraintClauseExpression> orderByExpressions = new ArrayList<>();

    @Setter
    private ConstraintClauseExpression whereExpression;

    @Setter
    private ConstraintClauseExpression havingExpression;

    /**
     * Set once resolve succeeds. Later calls return true at once, so a CTE shared by several
     * selects is resolved only once.
     */
    private boolean resolved;

    /**
     * Null until resolved.
     */
    private List<SelectResultColumn> resultColumns;

    /**
     * Filled by findSources during resolve and empty before it, so lookups made earlier find
     * nothing.
     */
    @Getter(AccessLevel.NONE)
    private List<Source> sources = List.of();

    /**
     * CTEs visible to this select, by converted name.
     */
    @Getter(AccessLevel.NONE)
    private Map<String, ParsedSelect> ctes = Map.of();

    /**
     * The enclosing select of a sub-select in an expression; its columns are found when this
     * select's own sources lack them (correlated sub-selects).
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.PACKAGE)
    private ParsedSelect outer;

    /**
     * Only the raw SQL is given; every collection starts empty.
     */
    @Builder
    public ParsedSelect(String rawSql) {
        this.rawSql = rawSql;
    }

    /**
     * Returns false when there is nothing to resolve (the SQL did not parse into a select) or a
     * set operation's members do not match. Columns that cannot be found are reported through the
     * context's error handler and leave their result column without those sources.
     */
    public boolean resolve(SelectResolutionContext ctx) throws SQLException {
        return resolve(ctx, Map.of());
    }

    /**
     * outerCtes are the CTEs visible from enclosing selects. They are copied into a new map, so
     * this select's additions do not leak back.
     */
    boolean resolve(SelectResolutionContext ctx, Map<String, ParsedSelect> outerCtes) throws SQLException {
        if (resolved) {
            return true;
        }
        ctes = new HashMap<>(outerCtes);
        // Each CTE sees the ones before it.
        for (String name : namedSubSelectOrder) {
            ParsedSelect cte = namedSubSelects.get(name);
            cte.resolve(ctx, ctes);
            // A CTE is resolved before it is registered, so a reference to its own name inside it
            // does not find itself and is looked up as a table instead.
            ctes.put(ctx.getLiteralIdentifierConverter().convertLiteralIdentifier(name), cte);
        }
        if (!setOperationList.isEmpty()) {
            resultColumns = mergeSetOperation(ctx);
        } else if (!selectItems.isEmpty()) {
            // Sources must be set before the items resolve, because star and column items read
            // them through the owner.
            sources = findSources(ctx);
            List<SelectResultColumn> columns = new ArrayList<>();
            for (SelectExpression item : selectItems) {
                // columns.size() + 1 is the 1-based position of this item's first column. For
                // example, in SELECT *, x over a three-column table, x gets position 4.
                columns.addAll(item.resolve(ctx, columns.size() + 1));
            }
            resultColumns = columns;
            // Clauses resolve last because ORDER BY 1, or a result alias, reads resultColumns. A
            // missing WHERE or HAVING is skipped.
            Stream.concat(Stream.of(whereExpression, havingExpression).filter(Objects::nonNull),
                            Stream.concat(groupByExpressions.stream(), orderByExpressions.stream()))
                    .forEach(c -> c.resolve(ctx));
        }
        // A select with neither items nor set members leaves resultColumns null, so resolve
        // returns false.
        resolved = resultColumns != null;
        return resolved;
    }

    /**
     * Column i of the result reads column i of every member and takes the first member's name.
     */
    private List<SelectResultColumn> mergeSetOperation(SelectResolutionContext ctx) throws SQLException {
        for (ParsedSelect member : setOperationList) {
            // Members resolve in this select's CTE scope, and any failing member fails the whole
            // operation.
            if (!member.resolve(ctx, ctes)) {
                return null;
            }
        }
        List<SelectResultColumn> first = setOperationList.get(0).getResultColumns();
        // For example, SELECT a, b UNION SELECT c is reported and gives null.
        if (setOperationList.stream().anyMatch(m -> m.getResultColumns().size() != first.size())) {
            ctx.getErrorHandler().handleError(ctx.getLogMessageHandler(),
                    "The members of a set operation have different numbers of columns: " + rawSql);
            return null;
        }
        List<SelectResultColumn> ret = new ArrayList<>();
        for (int i = 0; i < first.size(); i++) {
            Set<SourceColumn> sourceColumns = new LinkedHashSet<>();
            String formula = null;
            boolean expression = false;
            for (ParsedSelect member : setOperationList) {
                SelectResultColumn column = member.getResultColumns().get(i);
                sourceColumns.addAll(column.getSourceColumns());
                if (column.isExpressionColumn()) {
                    expression = true;
                    // The merged column is an expression if any member's column is one, and it
                    // keeps the first such member's formula.
                    formula = formula != null ? formula : column.getExpressionFormula();
                }
            }
            // For example, SELECT a FROM t UNION SELECT b FROM u yields one column named a that
            // reads t.a and u.b, merged in member order without duplicates.
            ret.add(new SelectResultColumn(first.get(i).getName(), new ArrayList<>(sourceColumns), expression, formula));
        }
        return ret;
    }

    /**
     * A from-item is a sub-select, a CTE (an unqualified name), or a table whose columns come from
     * the context. Each column of a table source is a result column reading that table column.
     */
    private List<Source> findSources(SelectResolutionContext ctx) throws SQLException {
        List<Source> ret = new ArrayList<>();
        // The LinkedHashSet keeps from-clause order, which decides which column wins an
        // unqualified lookup.
        for (String ref : new LinkedHashSet<>(fromTablesOrder)) {
            ParsedTable table = fromTables.get(ref);
            // A non-populating from-item is a sub-select found by its reference. A populating one
            // with no database or schema may be a CTE. Otherwise, or when no CTE matches, it is a
            // table.
            ParsedSelect derived = !table.isPopulateColumns() ? innerSubSelects.get(ref)
                    : table.getDatabaseName() == null && table.getSchemaName() == null
                    ? ctes.get(ctx.getLiteralIdentifierConverter().convertLiteralIdentifier(table.getName())) : null;
            List<SelectResultColumn> columns;
            if (derived != null) {
                derived.resolve(ctx, ctes);
                // A derived select that fails to resolve gives a source with no columns instead of
                // an error.
                columns = derived.getResultColumns() != null ? derived.getResultColumns() : List.of();
            } else {
                String databaseName = table.getDatabaseName();
                // A null answer means the context could not find the table. This is reported, and
                // the source gets no columns, so references to that table's columns are later
                // reported as unresolved.
                List<String> names = ctx.getColumns(table);
                if (names == null) {
                    ctx.getErrorHandler().handleError(ctx.getLogMessageHandler(), "Unable to find the columns of table " +
                            Stream.of(table.getDatabaseName(), table.getSchemaName(), table.getName())
                                    .filter(Objects::nonNull).collect(Collectors.joining(".")) + " read by SQL: " + rawSql);
                    names = List.of();
                }
                // Identifiers are normalised by the context's converter; a table with no schema
                // takes ctx.getSchemaName().
                SourceColumn.SourceColumnBuilder source = SourceColumn.builder()
                        .databaseName(databaseName != null ? ctx.getLiteralIdentifierConverter().convertLiteralIdentifier(databaseName) : null)
                        .schemaName(table.getSchemaName() != null ?
                                ctx.getLiteralIdentifierConverter().convertLiteralIdentifier(table.getSchemaName()) : ctx.getSchemaName())
                        .tableName(ctx.getLiteralIdentifierConverter().convertLiteralIdentifier(table.getName()));
                // The builder is reused with only the name changing, so each column reads its own
                // table column.
                columns = names.stream().map(name -> SelectResultColumn.builder().name(name)
                        .sourceColumns(new ArrayList<>(List.of(source.name(name).build()))).build()).toList();
            }
            ret.add(new Source(ref, table, columns));
        }
        return ret;
    }

    /**
     * Columns named in the USING list of a join are given once, reading the column of each side.
     */
    List<SelectResultColumn> expandAllColumns(SelectResolutionContext ctx) {
        // For example, t1 JOIN t2 USING (id) gives one id column reading t1.id and t2.id, followed
        // by the other columns of each side.
        List<SelectResultColumn> ret = new ArrayList<>();
        Map<String, SelectResultColumn> usingColumns = new HashMap<>();
        for (Source source : sources) {
            // USING names are compared by upper-casing both sides after conversion.
            Set<String> using = new HashSet<>();
            joinUsings.forEach((name, names) -> {
                if (same(ctx, name, source.ref()) || same(ctx, name, source.table().getName())) {
                    names.forEach(n -> using.add(columnName(ctx, n).toUpperCase()));
                }
            });
            for (SelectResultColumn column : source.columns()) {
                String key = column.getName().toUpperCase();
                // Only the first occurrence of a USING column is emitted; later sources add their
                // sources to it.
                SelectResultColumn merged = using.contains(key) ? usingColumns.get(key) : null;
                if (merged != null) {
                    merged.getSourceColumns().addAll(column.getSourceColumns());
                } else {
                    SelectResultColumn copy = column.copy(column.getName());
                    ret.add(copy);
                    if (using.contains(key)) {
                        usingColumns.put(key, copy);
                    }
                }
            }
        }
        return ret;
    }

    List<SelectResultColumn> expandTableColumns(String tableRef, SelectResolutionContext ctx) {
        // An alias match anywhere beats a table-name match. For example, FROM a x JOIN x y makes
        // x.* mean table a's columns.
        Source source = sources.stream().filter(s -> same(ctx, s.ref(), tableRef)).findFirst()
                .orElse(sources.stream().filter(s -> same(ctx, s.table().getName(), tableRef)).findFirst().orElse(null));
        if (source == null) {
            ctx.getErrorHandler().handleError(ctx.getLogMessageHandler(),
                    "Unable to find the from-item of " + tableRef + ".* in SQL: " + rawSql);
            return List.of();
        }
        return source.columns().stream().map(c -> c.copy(c.getName())).toList();
    }

    /**
     * Finds the column a reference names, or null. A qualifier that names no from-item may be a
     * column holding a structured value, as in src:field.
     */
    SelectResultColumn findColumn(Column column, SelectResolutionContext ctx) {
        // The name goes through the expression-name converter first, then the column identifier
        // converter.
        String name = columnName(ctx, ctx.getColumnExpressionNameConverter().apply(column.getColumnName()));
        Table qualifier = column.getTable();
        SelectResultColumn ret;
        if (qualifier == null || qualifier.getName() == null) {
            ret = findUnqualified(name);
        } else {
            // Every matching from-item is searched in order, and the first one holding the name
            // wins.
            List<Source> matching = sources.stream().filter(s -> s.matches(qualifier, ctx)).toList();
            ret = matching.stream().map(s -> s.find(name)).filter(Objects::nonNull).findFirst().orElse(null);
            // For example, in src:field with no from-item named src, the name src is looked up as
            // a column of any source.
            if (matching.isEmpty() && qualifier.getSchemaName() == null) {
                ret = findUnqualified(columnName(ctx, qualifier.getName()));
            }
        }
        // Only an unresolved name climbs to the enclosing select, so a local column shadows an
        // outer one of the same name.
        return ret != null || outer == null ? ret : outer.findColumn(column, ctx);
    }

    private SelectResultColumn findUnqualified(String name) {
        // The leftmost from-item holding the name wins.
        return sources.stream().map(s -> s.find(name)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * Unqualified names the context calls quasi-reserved (e.g. date parts) are often not columns,
     * so they are not reported.
     */
    void reportUnresolvedColumn(Column column, SelectResolutionContext ctx) {
        // Only unqualified references are checked against the detector; a qualified one is always
        // reported.
        boolean quasiReserved = (column.getTable() == null || column.getTable().getName() == null)
                && Boolean.TRUE.equals(ctx.getQuasiReservedNameDetector()
                .apply(ctx.getLiteralIdentifierConverter().convertLiteralIdentifier(column.getColumnName())));
        if (!quasiReserved) {
            ctx.getErrorHandler().handleError(ctx.getLogMessageHandler(), "Unable to find the source of column " +
                    column.getFullyQualifiedName() + " in SQL: " + rawSql);
        }
    }

    /**
     * The table columns an expression reads, including those read by its sub-selects. In a
     * constraint clause, a number or an unqualified name not found in the sources may name a
     * result column, as in ORDER BY 1 or ORDER BY total.
     */
    Set<SourceColumn> findSourceColumns(Expression expression, SelectResolutionContext ctx, boolean constraint) {
        Set<SourceColumn> ret = new LinkedHashSet<>();
        // Only a bare integer counts as a position. For example, ORDER BY 2 reads the second
        // result column's sources, while ORDER BY 0, or a number past the last column, adds
        // nothing and reports nothing.
        if (constraint && expression instanceof LongValue position) {
            long index = position.getValue() - 1;
            if (index >= 0 && index < resultColumns.size()) {
                ret.addAll(resultColumns.get((int) index).getSourceColumns());
            }
            return ret;
        }
        expression.accept(new ExpressionVisitorAdapter() {
            @Override
            public void visit(Column column) {
                SelectResultColumn found = findColumn(column, ctx);
                // The alias fallback applies only to unqualified names in clauses, such as ORDER
                // BY total, and only after both the sources and the outer selects have failed.
                if (found == null && constraint && column.getTable() == null) {
                    String name = columnName(ctx, column.getColumnName());
                    found = resultColumns.stream().filter(c -> name.equalsIgnoreCase(c.getName())).findFirst().orElse(null);
                }
                if (found != null) {
                    ret.addAll(found.getSourceColumns());
                } else {
                    reportUnresolvedColumn(column, ctx);
                }
            }

            @Override
            public void visit(SubSelect subSelect) {
                // The sub-select is reparsed without preprocessing and chained to this select
                // through outer. It resolves with index -1, so all its result columns and its
                // WHERE and HAVING sources count.
                ParsedSelect inner = parseSubSelect(subSelect, ctx, Function.identity());
                inner.setOuter(ParsedSelect.this);
                ret.addAll(resolveSubSelect(inner, ctx, ctes, -1));
            }
        });
        return ret;
    }

    /**
     * The text is parsed again, since JSqlParser builds ParsedSelects only from statements.
     */
    static ParsedSelect parseSubSelect(SubSelect subSelect, SelectResolutionContext ctx, Function<String, String> preprocessor) {
        // WITH items are not part of the select body, so they are printed back in front to keep
        // the sub-select's CTEs.
        String withItems = subSelect.getWithItemsList() == null ? "" : "WITH " + subSelect.getWithItemsList().stream()
                .map(Object::toString).collect(Collectors.joining(", ")) + " ";
        return new JSqlParser(ctx.getErrorHandler(), ctx.getLogMessageHandler(), preprocessor)
                .parseSelectStatement(withItems + subSelect.getSelectBody());
    }

    /**
     * The source columns of the result column at index, or else of all result columns and of the
     * WHERE and HAVING clauses. A failure is reported and gives no columns.
     */
    static Set<SourceColumn> resolveSubSelect(ParsedSelect subSelect, SelectResolutionContext ctx,
                                              Map<String, ParsedSelect> ctes, int index) {
        Set<SourceColumn> ret = new LinkedHashSet<>();
        try {
            if (subSelect.resolve(ctx, ctes)) {
                List<SelectResultColumn> columns = subSelect.getResultColumns();
                // A negative or out-of-range index falls back to everything the sub-select reads.
                if (index >= 0 && index < columns.size()) {
                    ret.addAll(columns.get(index).getSourceColumns());
                } else {
                    // For example, SELECT a FROM t WHERE b = 1 read as a whole gives t.a and t.b;
                    // GROUP BY and ORDER BY sources are not included.
                    columns.forEach(c -> ret.addAll(c.getSourceColumns()));
                    Stream.of(subSelect.getWhereExpression(), subSelect.getHavingExpression()).filter(Objects::nonNull)
                            .forEach(c -> ret.addAll(c.getSourceColumns()));
                }
            }
        } catch (SQLException e) {
            ctx.getErrorHandler().handleError(ctx.getLogMessageHandler(),
                    "Unable to resolve sub-select: " + subSelect.getRawSql(), e);
        }
        return ret;
    }

    static String columnName(SelectResolutionContext ctx, String name) {
        return ctx.getColumnLiteralIdentifierConverter().convertLiteralIdentifier(name);
    }

    private static boolean same(SelectResolutionContext ctx, String a, String b) {
        // Null never matches, not even null against null; the comparison ignores case after
        // conversion.
        return a != null && b != null && ctx.getLiteralIdentifierConverter().convertLiteralIdentifier(a)
                .equalsIgnoreCase(ctx.getLiteralIdentifierConverter().convertLiteralIdentifier(b));
    }

    /**
     * A from-item under its reference (alias, else name as written), with its columns.
     */
    private record Source(String ref, ParsedTable table, List<SelectResultColumn> columns) {

        /**
         * An unqualified reference matches the alias or the table name, a qualified one the
         * schema and table name.
         */
        boolean matches(Table qualifier, SelectResolutionContext ctx) {
            // An alias match needs an unqualified reference. For example, s.x matches FROM sales
            // s, and myschema.sales.x matches only when the from-item's schema is myschema.
            if (qualifier.getSchemaName() == null && same(ctx, ref, qualifier.getName())) {
                return true;
            }
            return same(ctx, table.getName(), qualifier.getName()) && (qualifier.getSchemaName() == null
                    || same(ctx, table.getSchemaName(), qualifier.getSchemaName()));
        }

        /**
         * An exact match comes first, then one that differs only in case.
         */
        SelectResultColumn find(String name) {
            // For example, looking up id finds ID only when no column is exactly id.
            return columns.stream().filter(c -> name.equals(c.getName())).findFirst()
                    .orElse(columns.stream().filter(c -> name.equalsIgnoreCase(c.getName())).findFirst().orElse(null));
        }
    }
}
