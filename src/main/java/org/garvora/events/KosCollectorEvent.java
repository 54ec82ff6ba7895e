/*
 * Immutable collector event made with the Lombok builder; any field left unset on the builder
 * stays null.
 */
package org.garvora.events;

import lombok.Builder;
import lombok.Getter;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageLevelEnum;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageTypeEnum;

@Builder
@Getter
public class KosCollectorEvent {
    private final CollectorExecutionMessageLevelEnum level;
    private final CollectorExecutionMessageTypeEnum type;
    private final String message;
    private final String recommendedAction;
    private final Class<?> source;
    private final Throwable throwable;
}
