/*
 * Collects column renames into an insertion-ordered map keyed by the second name of each pair. It
 * starts from whatever the inherited visit returns: a single string is split on ';' into
 * quote-stripped parts, and a list is walked element by element. Nested lists are resolved by
 * addRenamedColumns. visitList_expression makes list literals return lists of child results so
 * pairs keep their structure.
 */
package org.garvora.collectors.powerbi.parsing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.tree.ParseTree;
import org.garvora.collectors.powerbi.antlr4.PowerQueryParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenameColumnVisitor extends AbstractPowerBIVisitor{
    private static final Logger log = LoggerFactory.getLogger(RenameColumnVisitor.class);
    /**
     * The map is never cleared, so visiting again with the same instance adds to earlier results.
     */
    private final Map<String, String> renamedColumns = new LinkedHashMap<>();

    @Override
    public Map<String, String> visit(ParseTree tree) {
        Object argList = super.visit(tree);
        // Example: "a;b" splits into [a, b] and records b → a. Any other number of parts contains
        // no nested list and records nothing.
        if(argList instanceof String){
            List<Object> args = Arrays.stream(argList.toString().split(";"))
                    .map(val -> removeEscapedQuotes(val))
                    .toList();
            addRenamedColumns(args);
        } else  if(argList instanceof List){
            List<?> args = (List<?>)argList;

            args.forEach(argPair -> {
                if(argPair instanceof List){
                    addRenamedColumns((List)argPair);
                } else {
                    log.warn("A problem occurred while parsing renamed columns from a source expression. The column names cataloged may not be accurate.");

                }
            });

        }
        return renamedColumns;
    }


    @Override
    public Object visitList_expression(PowerQueryParser.List_expressionContext ctx) {
        // Child results that are null are dropped, so only values reach the list. A node with no
        // children falls back to the default visit.
        if(ctx.children != null){
            List<Object> ret = new ArrayList<>();
            for (int c = 0; c < ctx.children.size(); c++) {
                Object result = ctx.getChild(c).accept(this);
                if (result != null)
                    ret.add(result);
            }
            return ret;
        }

        return super.visitList_expression(ctx);
    }

    private void addRenamedColumns(List<Object> names){
        if(names != null){
            // A list of exactly two strings is stored as second → first, for example {"Old","New"}
            // gives New → Old, and a repeated key overwrites. Any other shape is searched only for
            // nested lists, so loose strings in it are ignored.
            if(names.size() == 2 && names.get(0) instanceof String && names.get(1) instanceof String){
                renamedColumns.put(names.get(1).toString(), names.get(0).toString());
            } else {
                names.forEach(namePair -> {
                    if(namePair instanceof List)
                        addRenamedColumns((List)namePair);
                });
            }
        }
    }
}
