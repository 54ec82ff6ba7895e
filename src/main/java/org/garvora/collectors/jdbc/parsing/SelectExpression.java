package org.garvora.collectors.jdbc.parsing;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.garvora.KosCollectorLogMessageHandler;

/**
 * One item of a select list. Resolved, it gives one result column, or several for "*" and "t.*".
 */
@Getter
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class SelectExpression {

    private final ParsedSelect owner;

    private final KosCollectorLogMessageHandler logMessageHandler;

    /**
     * The owner's sources are found before its items are resolved. The position is the 1-based
     * position of the first result column the item gives.
     */
    abstract List<SelectResultColumn> resolve(SelectResolutionContext ctx, int position);
}
