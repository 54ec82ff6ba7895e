/*
 * Lets parsing and resolution report problems and carry on. DEFAULT passes the description through
 * the log message handler and writes what that returns to the SLF4J warn log.
 */
package org.garvora.collectors.jdbc.parsing;

import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageTypeEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the problems met while parsing SQL and resolving its columns.
 */
public interface ErrorHandler {

    /**
     * Logs the problem as a lineage warning, or as a lineage error when there is a throwable.
     */
    ErrorHandler DEFAULT = new ErrorHandler() {
        private final Logger log = LoggerFactory.getLogger(ErrorHandler.class);

        @Override
        public void handleError(KosCollectorLogMessageHandler logMessageHandler, String description) {
            log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Lineage, description));
        }

        @Override
        public void handleError(KosCollectorLogMessageHandler logMessageHandler, String description, Throwable t) {
            // The throwable is logged at warn level along with the message, even though the
            // message is recorded as an error.
            log.warn(logMessageHandler.handleErrorMessage(CollectorExecutionMessageTypeEnum.Lineage, description, null, t), t);
        }
    };

    void handleError(KosCollectorLogMessageHandler logMessageHandler, String description);

    void handleError(KosCollectorLogMessageHandler logMessageHandler, String description, Throwable t);
}
