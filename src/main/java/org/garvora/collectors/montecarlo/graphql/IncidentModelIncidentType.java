/*
 * Enumerates incident types and supplies a Jackson deserializer that upper-cases the incoming
 * text, then matches it to a constant. Text that matches no constant logs a warning and yields
 * UNKNOWN.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enum IncidentModelIncidentType
 */
public enum IncidentModelIncidentType {
    ANOMALIES,
    SCHEMA_CHANGES,
    JSON_SCHEMA_CHANGES,
    DELETED_TABLES,
    METRIC_ANOMALIES,
    CUSTOM_RULE_ANOMALIES,
    PERFORMANCE_ANOMALIES,
    DBT_ERRORS,
    ETL_ERRORS,
    PSEUDO_INTEGRATION_TEST,
    RULE_RUN_EXECUTION_ERROR,
    /**
     * The deserializer returns this for text that matches no other constant.
     */
    UNKNOWN;

    private static final Logger log = LoggerFactory.getLogger(IncidentModelIncidentType.class);

    static class IncidentModelIncidentTypeDeserializer extends JsonDeserializer<IncidentModelIncidentType> {
        @Override
        public IncidentModelIncidentType deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Upper-casing lets input such as "dbt_errors" match DBT_ERRORS.
            String value = p.getText().toUpperCase();
            try {
                return IncidentModelIncidentType.valueOf(value);
            } catch (IllegalArgumentException e) {
                log.warn("Unknown or currently unsupported IncidentModelIncidentType enum value encountered: {}", value);
                return UNKNOWN;
            }
        }
    }
}
