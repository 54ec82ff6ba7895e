/*
 * Lists the feedback values that an incident's feedback field can hold.
 */
package org.garvora.collectors.montecarlo.graphql;

/**
 * Enum describing type of feedback.
 */
public enum IncidentModelFeedback {
    HELPFUL,
    NOT_HELPFUL,
    FIXED,
    EXPECTED,
    INVESTIGATING,
    FALSE_POSITIVE,
    NO_ACTION_NEEDED,
    WORK_IN_PROGRESS,
    ANOMALY_NORMALIZED
}
