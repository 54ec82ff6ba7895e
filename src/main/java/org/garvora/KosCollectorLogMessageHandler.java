/*
 * Builds one log line per collector message and, when an event reporter was given, also sends the
 * message as a KosCollectorEvent. Every public method funnels into handle, fixing the level and
 * passing null for any absent type, action or cause. The event carries the raw message and the
 * separate fields; only the returned text joins them together.
 */
package org.garvora;

import org.garvora.KosCollectorsTerms.CollectorExecutionMessageLevelEnum;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageTypeEnum;
import org.garvora.events.EventReporter;
import org.garvora.events.KosCollectorEvent;

/**
 * Formats user-facing collector messages and reports each one as an event. Every method returns
 * the text for the caller to log at the level it chooses.
 */
public class KosCollectorLogMessageHandler {

    private final EventReporter eventReporter;

    /**
     * A null reporter is allowed; messages are then only formatted and never reported.
     */
    public KosCollectorLogMessageHandler(EventReporter eventReporter) {
        this.eventReporter = eventReporter;
    }

    /**
     * Trims the message and ends it with a period, so that another sentence can follow it.
     */
    public static String checkMessageFormat(String message) {
        // A null message becomes an empty string, and a blank one stays empty, with no lone
        // period.
        if (message == null) {
            return "";
        }
        String text = message.strip();
        // Example: "  done " becomes "done.", while "Ready?" and "Stop!" are returned stripped but
        // otherwise unchanged.
        return text.isEmpty() || text.endsWith(".") || text.endsWith("!") || text.endsWith("?") ? text : text + ".";
    }

    /**
     * Produces the same event and text as handleInfoMessage(String).
     */
    public String handleCollectorStatusMessage(String message) {
        return handle(CollectorExecutionMessageLevelEnum.Information, null, message, null, null);
    }

    public String handleInfoMessage(String message) {
        return handle(CollectorExecutionMessageLevelEnum.Information, null, message, null, null);
    }

    public String handleInfoMessage(CollectorExecutionMessageTypeEnum type, String message) {
        return handle(CollectorExecutionMessageLevelEnum.Information, type, message, null, null);
    }

    public String handleWarningMessage(String message) {
        return handle(CollectorExecutionMessageLevelEnum.Warning, null, message, null, null);
    }

    public String handleWarningMessage(CollectorExecutionMessageTypeEnum type, String message) {
        return handle(CollectorExecutionMessageLevelEnum.Warning, type, message, null, null);
    }

    public String handleWarningMessage(CollectorExecutionMessageTypeEnum type, String message, String recommendedAction) {
        return handle(CollectorExecutionMessageLevelEnum.Warning, type, message, recommendedAction, null);
    }

    public String handleWarningMessage(CollectorExecutionMessageTypeEnum type, String message, String recommendedAction,
                                       Throwable throwable) {
        return handle(CollectorExecutionMessageLevelEnum.Warning, type, message, recommendedAction, throwable);
    }

    public String handleErrorMessage(String message, Throwable throwable) {
        return handle(CollectorExecutionMessageLevelEnum.Error, null, message, null, throwable);
    }

    public String handleErrorMessage(CollectorExecutionMessageTypeEnum type, String message, String recommendedAction,
                                     Throwable throwable) {
        return handle(CollectorExecutionMessageLevelEnum.Error, type, message, recommendedAction, throwable);
    }

    private String handle(CollectorExecutionMessageLevelEnum level, CollectorExecutionMessageTypeEnum type,
                          String message, String recommendedAction, Throwable throwable) {
        // The event is reported before the text is built, so a reporter that throws ends the
        // method before any text is returned.
        if (eventReporter != null) {
            eventReporter.reportEvent(KosCollectorEvent.builder()
                    .level(level)
                    .type(type)
                    .message(message)
                    .recommendedAction(recommendedAction)
                    .throwable(throwable)
                    .build());
        }
        // Example: "[Connection] Test Connection Failed. See the log. Cause: timeout"
        String text = (type != null ? "[" + type.name() + "] " : "") + message;
        // A plain message is returned as given, with no strip and no period, because
        // checkMessageFormat runs only when something is appended. The prefix uses name(), not the
        // enum label. A null message shows as "null" here.
        if (recommendedAction != null) {
            text = checkMessageFormat(text) + " " + recommendedAction;
        }
        // A throwable whose getMessage() is null adds nothing to the text, though the event still
        // carries it.
        if (throwable != null && throwable.getMessage() != null) {
            text = checkMessageFormat(text) + " Cause: " + throwable.getMessage();
        }
        return text;
    }
}
