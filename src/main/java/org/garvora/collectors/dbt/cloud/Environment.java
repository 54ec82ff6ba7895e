/*
 * Maps one environment from the API, keeping its warehouse connection private and exposing only
 * the connection's type and details through null-handling getters.
 */
package org.garvora.collectors.dbt.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Getter;

/**
 * A dbt Cloud environment as the API returns it, with the connection to its warehouse.
 */
@Getter
public class Environment {
    private Integer id;
    private String name;
    private Integer projectId;
    @Getter(lombok.AccessLevel.NONE)
    @JsonProperty
    private Connection connection;

    /**
     * The adapter type of the connection (e.g. "postgres"), or null without a connection.
     */
    public String getConnectionType() {
        // Null also when the connection exists but has no type.
        return connection == null ? null : connection.type;
    }

    /**
     * Never null: empty without a connection.
     */
    public Map<String, Object> getConnectionDetails() {
        // Returns the deserialized map itself when present, not a copy.
        return connection == null || connection.details == null ? Map.of() : connection.details;
    }

    /**
     * Jackson fills the public fields by name; details holds whatever settings the adapter
     * reports.
     */
    static class Connection {
        public String type;
        public Map<String, Object> details;
    }
}
