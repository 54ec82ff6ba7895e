/*
 * NULL_REPORTER discards every event, for callers that need a reporter but want no output.
 */
package org.garvora.events;

/**
 * Receives the events a collector reports while it runs.
 */
@FunctionalInterface
public interface EventReporter {

    EventReporter NULL_REPORTER = event -> { };

    void reportEvent(KosCollectorEvent event);
}
