package org.garvora.collectors.montecarlo.graphql;

/**
 * Enum IncidentReactionType
 */
public enum IncidentReactionType {
    /**
     * An enum constant representing the Helpful option.
     */
    Helpful,
    /**
     * An enum constant representing the NotHelpful option.
     */
    NotHelpful
}
