/*
 * Walks one table's M expression once and fills a single DataSourceExpressionInfo, which visit
 * returns. visitLet_expression records step names and literal parameters before the body is
 * visited. visitBase_expression sends each call to handleInvocation and each record-style item
 * access to handleNavigation, and it treats a bare identifier that is not a step as a reference to
 * another query. State gathers across the walk, so each expression needs a new visitor, and most
 * fields keep the last value found.
 */
package org.garvora.collectors.powerbi.parsing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.garvora.collectors.powerbi.antlr4.PowerQueryParser;

/**
 * Reads the source of a table from its M expression: the source function (database, ODBC, file,
 * web, dataflow), the navigation steps to a database table or dataflow entity, native SQL, a
 * reference to another query, and the column renames, additions and joins along the way.
 */
public class DataSourceVisitor extends AbstractPowerBIVisitor {

    /**
     * Operations after which column names can no longer be followed.
     */
    private static final Set<String> UNSUPPORTED_OPERATIONS = Set.of("Table.Group", "Table.Pivot", "Table.Unpivot",
            "Table.UnpivotOtherColumns", "Table.Combine", "Table.Join", "Table.Transpose", "Table.AggregateTableColumn",
            "Table.ExpandRecordColumn", "Table.FromRows", "Table.FromRecords");
    /**
     * Sources identified by their first argument, a URL or path.
     */
    private static final Set<String> LOCATION_SOURCES = Set.of("File.Contents", "Web.Contents", "OData.Feed",
            "SharePoint.Files", "SharePoint.Contents", "SharePoint.Tables", "Folder.Files", "Folder.Contents",
            "AzureStorage.Blobs", "AzureStorage.DataLake");
    /**
     * Matches dsn= at the start or after a semicolon, in any case, and captures up to the next
     * semicolon, e.g. "driver=x;DSN=mydb ;uid=u" gives mydb after the trim.
     */
    private static final Pattern DSN_PATTERN = Pattern.compile("(?i)(?:^|;)\\s*dsn=([^;]+)");

    private final DataSourceExpressionInfo info = new DataSourceExpressionInfo();
    /**
     * Names of let steps, so that references to them are not taken as other queries or as join
     * tables.
     */
    private final Set<String> steps = new HashSet<>();
    /**
     * The new column of each nested join, to the table joined in.
     */
    private final Map<String, String> joinedTables = new HashMap<>();

    @Override
    public DataSourceExpressionInfo visit(ParseTree tree) {
        // The aggregated result of the walk is dropped; callers get only info.
        super.visit(tree);
        return info;
    }

    @Override
    public Object visitLet_expression(PowerQueryParser.Let_expressionContext ctx) {
        // All step names are gathered before super visits the body, so a step is known even where
        // an earlier step refers to it.
        if (ctx.field_list() != null) {
            for (PowerQueryParser.FieldContext field : ctx.field_list().field()) {
                String name = removeEscapedQuotes(field.field_name().getText());
                steps.add(name);
                // Only steps with a literal value become parameters.
                if (unwrap(field.expression()) instanceof PowerQueryParser.Literal_expressionContext) {
                    info.getParameters().put(name, value(field.expression()));
                }
            }
        }
        return super.visitLet_expression(ctx);
    }

    @Override
    public Object visitBase_expression(PowerQueryParser.Base_expressionContext ctx) {
        PowerQueryParser.Identifier_expressionContext identifier = ctx.primary_expression() == null ? null
                : ctx.primary_expression().identifier_expression();
        // The first invocation must be child 1, right after the identifier, so Foo(x) is a call of
        // Foo while Foo{0}(x) is not.
        if (identifier != null && !ctx.invocation().isEmpty() && ctx.getChild(1) == ctx.invocation(0)) {
            PowerQueryParser.Argument_listContext arguments = ctx.invocation(0).argument_list();
            // The function name is the identifier's raw text; a call with no arguments passes an
            // empty list.
            handleInvocation(identifier.getText(), ctx.invocation(0),
                    arguments != null ? arguments.expression() : List.of());
        } else if (identifier != null && info.getOtherSourceToken() == null) {
            String name = removeEscapedQuotes(identifier.getText());
            // Let steps, the _ of each-expressions and dotted library names written without # are
            // excluded, while a #"quoted" name counts even when it has a dot.
            if (!steps.contains(name) && !"_".equals(name) && (identifier.getText().startsWith("#") || !name.contains("."))) {
                info.setOtherSourceToken(name);
            }
        }
        // Every record-shaped access such as {[Schema="dbo",Item="T"]} is a navigation step;
        // positional accesses such as {0} are ignored.
        for (PowerQueryParser.Item_accessContext itemAccess : ctx.item_access()) {
            if (unwrap(itemAccess.expression()) instanceof PowerQueryParser.Record_expressionContext record) {
                handleNavigation(new FieldListVisitor().visit(record));
            }
        }
        // Children are visited after this node, so in nested calls the outer function is handled
        // before the calls in its arguments.
        return super.visitBase_expression(ctx);
    }

    /**
     * Only the first syntax error is reported; the ones after it mostly follow from it.
     */
    @Override
    public Object visitErrorNode(ErrorNode node) {
        // Later error nodes add no warning, and the walk goes on past them.
        if (info.getParserWarnings().isEmpty()) {
            info.getParserWarnings().add("Unable to parse the expression at \"" + node.getText() + "\" (line "
                    + node.getSymbol().getLine() + ", column " + node.getSymbol().getCharPositionInLine() + ")");
        }
        return null;
    }

    private void handleInvocation(String function, PowerQueryParser.InvocationContext invocation,
                                  List<PowerQueryParser.ExpressionContext> arguments) {
        // Recorded only; the walk still continues into the arguments.
        if (UNSUPPORTED_OPERATIONS.contains(function)) {
            info.getUnsupportedOperations().add(function);
        } else if (function.equals("Value.NativeQuery")) {
            // Argument 1 is the query text; the source in argument 0 is handled when its own call
            // is visited. A query that is not a literal sets null.
            info.setSqlExpression(argument(arguments, 1));
        } else if (function.equals("PowerBI.Dataflows")) {
            // Only the type is set here; workspace, dataflow and entity come from the navigation
            // records that follow.
            info.setSourceTypeMethod(function);
        } else if (function.startsWith("Odbc.")) {
            info.setSourceTypeMethod(function);
            // The whole connection string becomes the source path, and so the source key.
            info.setSourcePath(argument(arguments, 0));
            // String.valueOf keeps null away from the matcher; a missing argument yields no DSN.
            Matcher dsn = DSN_PATTERN.matcher(String.valueOf(info.getSourcePath()));
            info.setDsn(dsn.find() ? dsn.group(1).trim() : null);
            if (function.equals("Odbc.Query")) {
                // Among the Odbc functions, only Odbc.Query is read for SQL in argument 1.
                info.setSqlExpression(argument(arguments, 1));
            }
        } else if (LOCATION_SOURCES.contains(function)) {
            info.setSourceTypeMethod(function);
            // A first argument that is not a literal, such as a concatenation, leaves the path
            // null.
            info.setSourcePath(argument(arguments, 0));
        } else if (function.endsWith(".Database") || function.endsWith(".Databases") || function.endsWith(".Catalogs")
                || function.equals("Denodo.Contents")) {
            // Database-style sources all take the server from argument 0.
            info.setSourceTypeMethod(function);
            info.setServer(argument(arguments, 0));
            // For Snowflake.Databases, argument 1 is read as the warehouse, so the database can
            // come only from navigation.
            if (function.equals("Snowflake.Databases")) {
                info.setWarehouseName(argument(arguments, 1));
            } else if (function.endsWith(".Database") && argument(arguments, 1) != null) {
                info.setDatabaseName(argument(arguments, 1));
                info.setDatabaseInSourceCall(true);
            }
            // An options record among the arguments can carry native SQL in its Query field, e.g.
            // [Query="select 1"]; if several do, the last one wins.
            arguments.stream().map(AbstractPowerBIVisitor::unwrap)
                    .filter(PowerQueryParser.Record_expressionContext.class::isInstance)
                    .map(options -> new FieldListVisitor().visit(options).get("Query"))
                    .filter(query -> query != null).forEach(info::setSqlExpression);
        } else if (function.equals("Table.RenameColumns") && arguments.size() > 1) {
            // The map is merged in, so a later rename to the same new name replaces an earlier
            // one.
            info.getRenamedColumns().putAll(new RenameColumnVisitor().visit(arguments.get(1)));
        } else if (function.equals("Table.AddColumn") && arguments.size() > 2) {
            List<String> sourceColumns = new ArrayList<>();
            // An anonymous visitor with only this override walks the formula; its aggregated
            // result is discarded.
            new AbstractPowerBIVisitor() {
                @Override
                public Object visitField_selector(PowerQueryParser.Field_selectorContext selector) {
                    // Uses source text so that names such as [Unit Price] keep their spaces.
                    sourceColumns.add(removeEscapedQuotes(originalText(selector.generalized_identifier())));
                    return null;
                }
            }.visit(arguments.get(2));
            // Keyed by the new name from argument 1, e.g. each [Qty] * [Price] gives source
            // columns Qty and Price, with the formula kept as written.
            info.getColumnTransforms().put(argument(arguments, 1), ColumnTransform.builder().custom(true)
                    .expression(originalText(arguments.get(2))).sourceColumns(sourceColumns).build());
        } else if (function.equals("Table.DuplicateColumn") && arguments.size() > 2) {
            // Argument 1 is the column copied and argument 2 the new name, e.g. DuplicateColumn(t,
            // "A", "A2") maps A2 to A.
            info.getColumnTransforms().put(argument(arguments, 2), ColumnTransform.builder()
                    .sourceColumns(List.of(argument(arguments, 1))).originalName(argument(arguments, 1)).build());
        } else if (function.equals("Table.NestedJoin") && arguments.size() > 4) {
            // Maps the new column in argument 4 to the table joined in, from argument 2, for
            // ExpandTableColumn to look up.
            joinedTables.put(argument(arguments, 4), argument(arguments, 2));
            String left = argument(arguments, 0);
            // A left argument that is not a let step is taken as the table the join result is
            // built on.
            if (left != null && !steps.contains(left)) {
                info.setNewTableFromJoin(true);
                info.setTableName(left);
            }
        } else if (function.equals("Table.ExpandTableColumn")) {
            ExpandColumnVisitor expand = new ExpandColumnVisitor();
            expand.visit(invocation);
            if (expand.getColumnNames() != null) {
                for (int i = 0; i < expand.getColumnNames().size(); i++) {
                    // A column with no matching new name keeps its own, e.g. columns [A, B] with
                    // new names [X] give X and B.
                    String newName = expand.getNewColumnNames() != null && i < expand.getNewColumnNames().size()
                            ? expand.getNewColumnNames().get(i) : expand.getColumnNames().get(i);
                    // sourceTable is null when no NestedJoin visited earlier recorded this join
                    // column.
                    info.getColumnTransforms().put(newName, ColumnTransform.builder().merged(true)
                            .sourceTable(joinedTables.get(expand.getJoinColumnName()))
                            .originalName(expand.getColumnNames().get(i)).build());
                }
            }
        }
    }

    /**
     * Navigation records: [Schema, Item], [Name, Kind], [Catalog]/[Database], and for dataflows
     * [workspaceId], [dataflowId] and [entity]. A Name without Kind fills database, schema, then
     * table.
     */
    private void handleNavigation(Map<String, String> fields) {
        // Each key replaces any earlier value, so across several navigation steps the last one
        // wins.
        if (fields.containsKey("workspaceId")) {
            info.setWorkspaceId(fields.get("workspaceId"));
        }
        if (fields.containsKey("dataflowId")) {
            info.setDataflowId(fields.get("dataflowId"));
        }
        if (fields.containsKey("entity")) {
            info.setQueryName(fields.get("entity"));
        }
        if (fields.containsKey("Catalog") || fields.containsKey("Database")) {
            // When a record has both Catalog and Database, Catalog is used.
            info.setDatabaseName(fields.getOrDefault("Catalog", fields.get("Database")));
        }
        if (fields.containsKey("Schema")) {
            info.setSchemaName(fields.get("Schema"));
        }
        if (fields.containsKey("Item")) {
            info.setTableName(fields.get("Item"));
        }
        String name = fields.get("Name");
        if (name != null) {
            String kind = fields.getOrDefault("Kind", "");
            // && binds tighter than ||, so only an untyped Name falls back to the empty slots.
            // E.g. untyped steps Name="db", Name="dbo" and Name="T" give database db, schema dbo
            // and table T.
            if (kind.equals("Database") || kind.isEmpty() && info.getDatabaseName() == null) {
                info.setDatabaseName(name);
            } else if (kind.equals("Schema") || kind.isEmpty() && info.getSchemaName() == null) {
                info.setSchemaName(name);
            } else if (kind.equals("Table") || kind.equals("View") || kind.isEmpty()) {
                info.setTableName(name);
            }
        }
    }

    /**
     * The value of a literal or identifier argument; null for other expressions and for null.
     */
    private static String argument(List<PowerQueryParser.ExpressionContext> arguments, int index) {
        // An index past the end gives null, so callers need no length check.
        return index < arguments.size() ? value(arguments.get(index)) : null;
    }

    private static String value(ParseTree expression) {
        ParseTree value = unwrap(expression);
        // An identifier argument yields its name, not the value it stands for, e.g. a parameter
        // ServerName passed to Sql.Database gives the server ServerName.
        return value instanceof PowerQueryParser.Literal_expressionContext literal && literal.NULL() == null
                || value instanceof PowerQueryParser.IdentifierContext ? removeEscapedQuotes(value.getText()) : null;
    }
}
