/*
 * Resolves a qualified star select item by asking the owning ParsedSelect for the columns of the
 * single from-item the reference names.
 */
package org.garvora.collectors.jdbc.parsing;

import java.util.List;

import lombok.Getter;

import org.garvora.KosCollectorLogMessageHandler;

/**
 * The select item "t.*", where the reference is the alias or the name of a from-item.
 */
@Getter
public class AllTableColumnsSelectExpression extends SelectExpression {

    private final String tableRef;

    public AllTableColumnsSelectExpression(ParsedSelect owner, String tableRef, KosCollectorLogMessageHandler logMessageHandler) {
        super(owner, logMessageHandler);
        this.tableRef = tableRef;
    }

    @Override
    List<SelectResultColumn> resolve(SelectResolutionContext ctx, int position) {
        // An alias match wins over a table-name match; an unknown reference is reported and yields
        // no columns.
        return getOwner().expandTableColumns(tableRef, ctx);
    }
}
