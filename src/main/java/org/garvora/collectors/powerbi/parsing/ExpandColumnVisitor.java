/*
 * Reads the arguments of an expand-columns call from a parse tree. The inherited argument-list
 * visit runs first and fills identifiers, remainingArguments and columnLists. The first entry of
 * each then becomes the join table, the join column and the source column names.
 */
package org.garvora.collectors.powerbi.parsing;

import java.util.List;

import lombok.Data;
import org.antlr.v4.runtime.tree.ParseTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class ExpandColumnVisitor extends FunctionArgumentListVisitor {
    private static final Logger log = LoggerFactory.getLogger(ExpandColumnVisitor.class);

    private String joinTableName;
    private String joinColumnName;
    private List<String> columnNames;
    private List<String> newColumnNames;

    @Override
    public Object visit(ParseTree tree) {
        Object ret = super.visit(tree);
        validateAndSetColumnData(tree);
        return ret;
    }

    /**
     * All three inherited lists must be non-empty, or only a warning is logged and the fields keep
     * their previous values (null on a fresh visitor). A second column list, when present,
     * supplies the new column names.
     */
    private void validateAndSetColumnData(ParseTree tree){
        if(columnLists.isEmpty() || remainingArguments.isEmpty() || identifiers.isEmpty())
            log.warn("Unable to parse ExpandTableColumn expression " + tree.getText());
        else {
            joinTableName = identifiers.get(0);
            joinColumnName = remainingArguments.get(0);
            columnNames = columnLists.get(0);
            if(columnLists.size() > 1)
                newColumnNames = columnLists.get(1);
        }
    }
}
