package org.garvora.collectors.montecarlo.graphql;

/**
 * The list of possible monitor status types.
 */
public enum MonitorStatusType {
    /**
     * Declaration order fixes each ordinal(); add new statuses after IN_TRAINING.
     */
    SNOOZED,
    PAUSED,
    SUCCESS,
    ERROR,
    IN_PROGRESS,
    NO_STATUS,
    MISCONFIGURED,
    IN_TRAINING
}
