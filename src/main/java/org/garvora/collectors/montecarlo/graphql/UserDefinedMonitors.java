/*
 * Lists the monitor kinds plus UNKNOWN, so that through the nested Jackson deserializer an
 * unrecognised value is mapped to a constant rather than rejected.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The list of user defined monitors.
 */
public enum UserDefinedMonitors {
    CATEGORIES,
    STATS,
    JSON_SCHEMA,
    CUSTOM_SQL,
    FIELD_QUALITY,
    FRESHNESS,
    TABLE_METRIC,
    VOLUME,
    QUERY_PERF,
    COMPARISON,
    //-- custom behaviour
    UNKNOWN
    ;

    static class UserDefinedMonitorsDeserializer extends JsonDeserializer<UserDefinedMonitors> {
        @Override
        public UserDefinedMonitors deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            // Upper-casing first makes the match case-insensitive, e.g. "freshness" and
            // "Freshness" both become FRESHNESS.
            final String enumValue = jp.getText().toUpperCase();
            try {
                return valueOf(enumValue);
            } catch (IllegalArgumentException ex) {
                // Text with no matching constant, e.g. "anomaly", is logged at warn level and
                // mapped to UNKNOWN instead of failing deserialization; the text "unknown" itself
                // matches UNKNOWN directly, with no warning.
                log.warn("Unknown or currently unsupported " + UserDefinedMonitors.class.getSimpleName() + " enum value encountered: {}", enumValue);
                return UserDefinedMonitors.UNKNOWN;
            }
        }
    }

    private static final Logger log = LoggerFactory.getLogger(UserDefinedMonitors.class);

}
