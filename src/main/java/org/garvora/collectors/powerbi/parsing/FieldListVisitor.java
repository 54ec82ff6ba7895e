/*
 * Collects name/value pairs from a Power Query field list, stripping escaped quotes from each
 * value. Fields named in a fixed set of connection keys go into namedFields, and other fields not
 * starting with '#' go into parameters. visit returns only namedFields, so callers read parameters
 * through its Lombok getter after visiting.
 */
package org.garvora.collectors.powerbi.parsing;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import org.antlr.v4.runtime.tree.ParseTree;
import org.garvora.collectors.powerbi.antlr4.PowerQueryParser;

@Data
public class FieldListVisitor extends AbstractPowerBIVisitor{
    private Map<String, String> namedFields = new HashMap<>();
    private Map<String, String> parameters = new HashMap<>();

    @Override
    public Map<String, String> visit(ParseTree tree) {
        super.visit(tree);
        return namedFields;
    }


    @Override
    public Object visitField(PowerQueryParser.FieldContext ctx) {
        Object visited = super.visitField(ctx);
        // Fields without a field_name node are skipped entirely. A repeated name overwrites the
        // earlier value in either map.
        if (ctx.field_name() != null) {
            String fieldName = ctx.field_name().getText();

            switch (fieldName) {
                case "Query":
                case "dataflowId":
                case "workspaceId":
                case "entity":
                case "Schema":
                case "Item":
                case "Name":
                case "Catalog":
                case "Database":
                case "Kind":
                    // The value is the third child node's text, and a field with fewer children
                    // records nothing.
                    if(ctx.getChild(2)!=null) {
                        String sqlExp = removeEscapedQuotes(ctx.getChild(2).getText());
                        namedFields.put(fieldName, sqlExp);
                    }
                    break;
                // Names beginning with '#' are dropped here, so they reach neither map.
                default:
                    //These are custom parameters
                    if(ctx.getChild(2)!=null && !fieldName.startsWith("#"))
                        parameters.put(fieldName,
                                removeEscapedQuotes(ctx.getChild(2).getText()));
                    break;
            }
        }
        return visited;
    }
}
