/*
 * Holds one warehouse's data: identifiers, name, connection type, creation time as a raw string, a
 * deleted flag, a config string and a list of Connection objects. Values are set once, either
 * through the ten-argument constructor or through WarehouseBuilder, whose build passes every
 * collected value to that constructor; there are getters but no setters. The no-argument
 * constructor leaves references null and isDeleted false. WarehouseTable refers to a Warehouse
 * through its warehouse field.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Warehouse
 */
public class Warehouse {

    
    private String id;
    
    private String uuid;
    
    private String name;
    
    private WarehouseModelConnectionType connectionType;
    
    private String bqProjectId;
    
    private String createdOn;
    
    /**
     * Jackson derives the property name deleted from the isDeleted() accessor, so this annotation
     * pins the JSON key to isDeleted; being a primitive, a missing value reads as false rather
     * than null.
     */
    @JsonProperty("isDeleted")
    private boolean isDeleted;
    
    private String config;
    
    /**
     * Stored as the reference passed in, with no copy, so the caller's list and getConnections
     * share one object.
     */
    private List<Connection> connections;
    
    private String mcon;
    
    public static WarehouseBuilder builder() {
        return new WarehouseBuilder();
    }
    
    public String getId() {
        return this.id;
    }
    
    public String getUuid() {
        return this.uuid;
    }
    
    public String getName() {
        return this.name;
    }
    
    public WarehouseModelConnectionType getConnectionType() {
        return this.connectionType;
    }
    
    public String getBqProjectId() {
        return this.bqProjectId;
    }
    
    public String getCreatedOn() {
        return this.createdOn;
    }
    
    public boolean isDeleted() {
        return this.isDeleted;
    }
    
    public String getConfig() {
        return this.config;
    }
    
    public List<Connection> getConnections() {
        return this.connections;
    }
    
    public String getMcon() {
        return this.mcon;
    }
    
    public Warehouse() {
    }
    
    /**
     * Copies each argument straight into its field with no validation or null checks.
     */
    public Warehouse(String id, String uuid, String name, WarehouseModelConnectionType connectionType, String bqProjectId, String createdOn, boolean isDeleted, String config, List<Connection> connections, String mcon) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.connectionType = connectionType;
        this.bqProjectId = bqProjectId;
        this.createdOn = createdOn;
        this.isDeleted = isDeleted;
        this.config = config;
        this.connections = connections;
        this.mcon = mcon;
    }
    
    public static class WarehouseBuilder {
        private String id;
        private String uuid;
        private String name;
        private WarehouseModelConnectionType connectionType;
        private String bqProjectId;
        private String createdOn;
        private boolean isDeleted;
        private String config;
        private List<Connection> connections;
        private String mcon;
    
        /**
         * Package-private: callers outside the package obtain a builder only through
         * Warehouse.builder().
         */
        WarehouseBuilder() {
        }
    
        public WarehouseBuilder id(String id) {
            this.id = id;
            return this;
        }
    
        public WarehouseBuilder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }
    
        public WarehouseBuilder name(String name) {
            this.name = name;
            return this;
        }
    
        public WarehouseBuilder connectionType(WarehouseModelConnectionType connectionType) {
            this.connectionType = connectionType;
            return this;
        }
    
        public WarehouseBuilder bqProjectId(String bqProjectId) {
            this.bqProjectId = bqProjectId;
            return this;
        }
    
        public WarehouseBuilder createdOn(String createdOn) {
            this.createdOn = createdOn;
            return this;
        }
    
        /**
         * Carries the same isDeleted JSON name as the field's annotation, keeping the key
         * consistent wherever the builder is mapped.
         */
        @JsonProperty("isDeleted")
        public WarehouseBuilder isDeleted(boolean isDeleted) {
            this.isDeleted = isDeleted;
            return this;
        }
    
        public WarehouseBuilder config(String config) {
            this.config = config;
            return this;
        }
    
        public WarehouseBuilder connections(List<Connection> connections) {
            this.connections = connections;
            return this;
        }
    
        public WarehouseBuilder mcon(String mcon) {
            this.mcon = mcon;
            return this;
        }
    
        /**
         * Fields never set stay null and isDeleted stays false; each call creates a new Warehouse
         * sharing the same connections list.
         */
        public Warehouse build() {
            return new Warehouse(this.id, this.uuid, this.name, this.connectionType, this.bqProjectId, this.createdOn, this.isDeleted, this.config, this.connections, this.mcon);
        }
    
        /**
         * Prints the builder's collected values; the connections list is rendered through
         * List.toString, which calls each element's toString.
         */
        public String toString() {
            return "Warehouse.WarehouseBuilder(id=" + this.id + ", uuid=" + this.uuid + ", name=" + this.name + ", connectionType=" + this.connectionType + ", bqProjectId=" + this.bqProjectId + ", createdOn=" + this.createdOn + ", isDeleted=" + this.isDeleted + ", config=" + this.config + ", connections=" + this.connections + ", mcon=" + this.mcon + ")";
        }
    }
}
