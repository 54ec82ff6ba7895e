/*
 * Holds one warehouse table's data: several identifiers, the owning Warehouse, timing values kept
 * as raw strings, naming and location details, view information, a priority and a deleted flag. It
 * implements Node by returning its id field from getId. Values come from the twenty-argument
 * constructor, either directly or through WarehouseTableBuilder, whose build forwards every
 * collected value to it; mcon is the only field with a setter, so it alone can change after
 * construction.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

/**
 * The Warehouse Table.
 * <p>
 * Represents a table in the data-warehouse
 */
public class WarehouseTable implements Node {

    
    /**
     * Returned by getId to satisfy Node; it is a separate field from tableId, fullTableId and
     * nodeId, and nothing here derives one from another.
     */
    private String id;
    
    private String tableId;
    
    private String fullTableId;
    
    /**
     * Holds the Warehouse object itself, not a copy, so the same instance can be shared by many
     * tables.
     */
    private Warehouse warehouse;
    
    /**
     * Stored as an unparsed string, like createdTime and lastModified; no format is checked here.
     */
    private String discoveredTime;
    
    private String friendlyName;
    
    private String location;
    
    private String projectName;
    
    private String dataset;
    
    private String description;
    
    private String tableType;
    
    private String createdTime;
    
    private String lastModified;
    
    private String viewQuery;
    
    /**
     * Boxed Boolean, so besides true and false it can be null when the value was never set.
     */
    private Boolean viewIsMaterialized;
    
    private String path;
    
    /**
     * A primitive, so an unset priority reads as 0 and cannot be told apart from an explicit 0.
     */
    private int priority;
    
    /**
     * Fixes the JSON key to isDeleted; otherwise Jackson would derive deleted from the isDeleted()
     * accessor. Unset, it is false.
     */
    @JsonProperty("isDeleted")
    private boolean isDeleted;
    
    /**
     * The only field that can change after construction, through setMcon.
     */
    @VisibleForTesting
    private String mcon;
    
    private String nodeId;

    public static WarehouseTableBuilder builder() {
        return new WarehouseTableBuilder();
    }
    
    /**
     * Leaves every reference null, priority 0 and isDeleted false.
     */
    public WarehouseTable() {
    }
    
    /**
     * Assigns each argument unchanged, with no validation or null checks.
     */
    public WarehouseTable(String id, String tableId, String fullTableId, Warehouse warehouse, String discoveredTime, String friendlyName, String location, String projectName, String dataset, String description, String tableType, String createdTime, String lastModified, String viewQuery, Boolean viewIsMaterialized, String path, int priority, boolean isDeleted, String mcon, String nodeId) {
        this.id = id;
        this.tableId = tableId;
        this.fullTableId = fullTableId;
        this.warehouse = warehouse;
        this.discoveredTime = discoveredTime;
        this.friendlyName = friendlyName;
        this.location = location;
        this.projectName = projectName;
        this.dataset = dataset;
        this.description = description;
        this.tableType = tableType;
        this.createdTime = createdTime;
        this.lastModified = lastModified;
        this.viewQuery = viewQuery;
        this.viewIsMaterialized = viewIsMaterialized;
        this.path = path;
        this.priority = priority;
        this.isDeleted = isDeleted;
        this.mcon = mcon;
        this.nodeId = nodeId;
    }
    
    /**
     * The Node contract; returns id, not nodeId.
     */
    public String getId() {
        return this.id;
    }
    
    public String getTableId() {
        return this.tableId;
    }
    
    public String getFullTableId() {
        return this.fullTableId;
    }
    
    public Warehouse getWarehouse() {
        return this.warehouse;
    }
    
    public String getDiscoveredTime() {
        return this.discoveredTime;
    }
    
    public String getFriendlyName() {
        return this.friendlyName;
    }
    
    public String getLocation() {
        return this.location;
    }
    
    public String getProjectName() {
        return this.projectName;
    }
    
    public String getDataset() {
        return this.dataset;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public String getTableType() {
        return this.tableType;
    }
    
    public String getCreatedTime() {
        return this.createdTime;
    }
    
    public String getLastModified() {
        return this.lastModified;
    }
    
    public String getViewQuery() {
        return this.viewQuery;
    }
    
    public Boolean getViewIsMaterialized() {
        return this.viewIsMaterialized;
    }
    
    public String getPath() {
        return this.path;
    }
    
    public int getPriority() {
        return this.priority;
    }
    
    /**
     * Follows the boolean accessor naming, which is what would lead Jackson to the name deleted
     * without the field annotation.
     */
    public boolean isDeleted() {
        return this.isDeleted;
    }
    
    /**
     * Returns the current value, which reflects any later setMcon call.
     */
    public String getMcon() {
        return this.mcon;
    }
    
    public String getNodeId() {
        return this.nodeId;
    }
    
    /**
     * Replaces mcon in place; this is the one mutation WarehouseTable itself offers, and every
     * holder of the same reference sees the new value.
     */
    public void setMcon(String mcon) {
        this.mcon = mcon;
    }
    
    /**
     * Collects values in fields mirroring WarehouseTable's, each setter returning the builder for
     * chaining; build can be called after any subset of setters.
     */
    public static class WarehouseTableBuilder {
        private String id;
        private String tableId;
        private String fullTableId;
        private Warehouse warehouse;
        private String discoveredTime;
        private String friendlyName;
        private String location;
        private String projectName;
        private String dataset;
        private String description;
        private String tableType;
        private String createdTime;
        private String lastModified;
        private String viewQuery;
        private Boolean viewIsMaterialized;
        private String path;
        private int priority;
        private boolean isDeleted;
        private String mcon;
        private String nodeId;
    
        /**
         * Package-private: outside the package a builder is obtained only through
         * WarehouseTable.builder().
         */
        WarehouseTableBuilder() {
        }
    
        public WarehouseTableBuilder id(String id) {
            this.id = id;
            return this;
        }
    
        public WarehouseTableBuilder tableId(String tableId) {
            this.tableId = tableId;
            return this;
        }
    
        public WarehouseTableBuilder fullTableId(String fullTableId) {
            this.fullTableId = fullTableId;
            return this;
        }
    
        /**
         * Keeps the given Warehouse reference, which build passes on unchanged.
         */
        public WarehouseTableBuilder warehouse(Warehouse warehouse) {
            this.warehouse = warehouse;
            return this;
        }
    
        public WarehouseTableBuilder discoveredTime(String discoveredTime) {
            this.discoveredTime = discoveredTime;
            return this;
        }
    
        public WarehouseTableBuilder friendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }
    
        public WarehouseTableBuilder location(String location) {
            this.location = location;
            return this;
        }
    
        public WarehouseTableBuilder projectName(String projectName) {
            this.projectName = projectName;
            return this;
        }
    
        public WarehouseTableBuilder dataset(String dataset) {
            this.dataset = dataset;
            return this;
        }
    
        public WarehouseTableBuilder description(String description) {
            this.description = description;
            return this;
        }
    
        public WarehouseTableBuilder tableType(String tableType) {
            this.tableType = tableType;
            return this;
        }
    
        public WarehouseTableBuilder createdTime(String createdTime) {
            this.createdTime = createdTime;
            return this;
        }
    
        public WarehouseTableBuilder lastModified(String lastModified) {
            this.lastModified = lastModified;
            return this;
        }
    
        public WarehouseTableBuilder viewQuery(String viewQuery) {
            this.viewQuery = viewQuery;
            return this;
        }
    
        /**
         * Takes a Boolean, so null can be passed to leave the view flag unset.
         */
        public WarehouseTableBuilder viewIsMaterialized(Boolean viewIsMaterialized) {
            this.viewIsMaterialized = viewIsMaterialized;
            return this;
        }
    
        public WarehouseTableBuilder path(String path) {
            this.path = path;
            return this;
        }
    
        /**
         * If never called, build passes 0.
         */
        public WarehouseTableBuilder priority(int priority) {
            this.priority = priority;
            return this;
        }
    
        /**
         * Uses the same isDeleted JSON key as the field's annotation so both stay aligned.
         */
        @JsonProperty("isDeleted")
        public WarehouseTableBuilder isDeleted(boolean isDeleted) {
            this.isDeleted = isDeleted;
            return this;
        }
    
        public WarehouseTableBuilder mcon(String mcon) {
            this.mcon = mcon;
            return this;
        }
    
        public WarehouseTableBuilder nodeId(String nodeId) {
            this.nodeId = nodeId;
            return this;
        }
    
        /**
         * Unset reference fields come out null, priority 0 and isDeleted false; repeated calls
         * make separate tables that share the same Warehouse instance.
         */
        public WarehouseTable build() {
            return new WarehouseTable(this.id, this.tableId, this.fullTableId, this.warehouse, this.discoveredTime, this.friendlyName, this.location, this.projectName, this.dataset, this.description, this.tableType, this.createdTime, this.lastModified, this.viewQuery, this.viewIsMaterialized, this.path, this.priority, this.isDeleted, this.mcon, this.nodeId);
        }
    
        /**
         * Warehouse has no toString override, so the warehouse part prints Object's default
         * class-name-and-hash form rather than its fields.
         */
        public String toString() {
            return "WarehouseTable.WarehouseTableBuilder(id=" + this.id + ", tableId=" + this.tableId + ", fullTableId=" + this.fullTableId + ", warehouse=" + this.warehouse + ", discoveredTime=" + this.discoveredTime + ", friendlyName=" + this.friendlyName + ", location=" + this.location + ", projectName=" + this.projectName + ", dataset=" + this.dataset + ", description=" + this.description + ", tableType=" + this.tableType + ", createdTime=" + this.createdTime + ", lastModified=" + this.lastModified + ", viewQuery=" + this.viewQuery + ", viewIsMaterialized=" + this.viewIsMaterialized + ", path=" + this.path + ", priority=" + this.priority + ", isDeleted=" + this.isDeleted + ", mcon=" + this.mcon + ", nodeId=" + this.nodeId + ")";
        }
    }
}
