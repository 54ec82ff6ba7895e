package org.garvora.collectors.montecarlo.graphql;

/**
 * The list of schedule types.
 */
public enum ScheduleType {
    /**
     * Declaration order fixes each ordinal(); append new schedule types after MANUAL.
     */
    LOOSE,
    FIXED,
    DYNAMIC,
    MANUAL
}
