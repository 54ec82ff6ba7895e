/*
 * Resolves a bare star select item by handing the whole expansion to the owning ParsedSelect. That
 * expansion reads the sources the owner sets during its own resolve.
 */
package org.garvora.collectors.jdbc.parsing;

import java.util.List;

import org.garvora.KosCollectorLogMessageHandler;

/**
 * The select item "*": every column of every source, a USING column only once.
 */
public class AllColumnsSelectExpression extends SelectExpression {

    public AllColumnsSelectExpression(ParsedSelect owner, KosCollectorLogMessageHandler logMessageHandler) {
        super(owner, logMessageHandler);
    }

    @Override
    List<SelectResultColumn> resolve(SelectResolutionContext ctx, int position) {
        return getOwner().expandAllColumns(ctx);
    }
}
