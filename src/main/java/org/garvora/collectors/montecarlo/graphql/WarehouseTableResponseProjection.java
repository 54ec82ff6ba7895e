/*
 * Builds the selection set a GraphQL query requests for a warehouse table. Each field method
 * appends a GraphQLResponseField to the inherited fields collection, optionally aliased, and
 * returns this so calls chain, as in new WarehouseTableResponseProjection().id().fullTableId().
 * all$ picks every field at once and nests a WarehouseResponseProjection for the warehouse object.
 * A per-instance counter map bounds how often that nesting happens.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseField;
import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseProjection;

import java.util.HashMap;
import java.util.Map;

public class WarehouseTableResponseProjection extends GraphQLResponseProjection {

    /**
     * Counts, per nested-field key, how many times all$ on this instance has expanded that field.
     * It starts empty, so the first lookup defaults to 0, and only the warehouse key is used here.
     */
    private final Map<String, Integer> projectionDepthOnFields = new HashMap<>();

    /**
     * Uses a default depth limit of 3 when the caller gives none.
     */
    public WarehouseTableResponseProjection all$() {
        return all$(3);
    }

    /**
     * Adds the scalar fields on every call, but adds the warehouse sub-selection only while its
     * counter is within maxDepth. Calling it again on the same instance calls every field method
     * again.
     */
    public WarehouseTableResponseProjection all$(int maxDepth) {
        id();
        tableId();
        fullTableId();
        // Trace with maxDepth 3: the first call sees 0, stores 1 and nests all$(2); the second
        // sees 1, stores 2 and nests all$(1); the fourth sees 3, still passes because of <=,
        // stores 4 and nests all$(-1); a fifth sees 4 and leaves the warehouse field out entirely.
        if (projectionDepthOnFields.getOrDefault("WarehouseTableResponseProjection.WarehouseResponseProjection.warehouse", 0) <= maxDepth) {
            // The counter is bumped before the nested call, so the subtraction below uses the new
            // count, giving maxDepth - 1 on the first expansion. The nested projection is a fresh
            // object with its own map, so depth across levels travels only through the argument
            // passed down.
            projectionDepthOnFields.put("WarehouseTableResponseProjection.WarehouseResponseProjection.warehouse", projectionDepthOnFields.getOrDefault("WarehouseTableResponseProjection.WarehouseResponseProjection.warehouse",0) + 1);
            warehouse(new WarehouseResponseProjection().all$(maxDepth - projectionDepthOnFields.getOrDefault("WarehouseTableResponseProjection.WarehouseResponseProjection.warehouse",0)));
        }
        friendlyName();
        location();
        projectName();
        dataset();
        description();
        tableType();
        createdTime();
        lastModified();
        viewQuery();
        viewIsMaterialized();
        path();
        priority();
        isDeleted();
        mcon();
        nodeId();
        typename();
        return this;
    }

    public WarehouseTableResponseProjection id() {
        return id(null);
    }

    /**
     * Each one-argument field method adds the named field with the given alias; the no-argument
     * forms pass null for it.
     */
    public WarehouseTableResponseProjection id(String alias) {
        fields.add(new GraphQLResponseField("id").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection tableId() {
        return tableId(null);
    }

    public WarehouseTableResponseProjection tableId(String alias) {
        fields.add(new GraphQLResponseField("tableId").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection fullTableId() {
        return fullTableId(null);
    }

    public WarehouseTableResponseProjection fullTableId(String alias) {
        fields.add(new GraphQLResponseField("fullTableId").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection warehouse(WarehouseResponseProjection subProjection) {
        return warehouse(null, subProjection);
    }

    /**
     * Unlike the scalar fields, warehouse takes a sub-projection, attached to the field to say
     * which of the warehouse's own fields to fetch.
     */
    public WarehouseTableResponseProjection warehouse(String alias, WarehouseResponseProjection subProjection) {
        fields.add(new GraphQLResponseField("warehouse").alias(alias).projection(subProjection));
        return this;
    }

    public WarehouseTableResponseProjection friendlyName() {
        return friendlyName(null);
    }

    public WarehouseTableResponseProjection friendlyName(String alias) {
        fields.add(new GraphQLResponseField("friendlyName").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection location() {
        return location(null);
    }

    public WarehouseTableResponseProjection location(String alias) {
        fields.add(new GraphQLResponseField("location").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection projectName() {
        return projectName(null);
    }

    public WarehouseTableResponseProjection projectName(String alias) {
        fields.add(new GraphQLResponseField("projectName").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection dataset() {
        return dataset(null);
    }

    public WarehouseTableResponseProjection dataset(String alias) {
        fields.add(new GraphQLResponseField("dataset").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection description() {
        return description(null);
    }

    public WarehouseTableResponseProjection description(String alias) {
        fields.add(new GraphQLResponseField("description").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection tableType() {
        return tableType(null);
    }

    public WarehouseTableResponseProjection tableType(String alias) {
        fields.add(new GraphQLResponseField("tableType").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection createdTime() {
        return createdTime(null);
    }

    public WarehouseTableResponseProjection createdTime(String alias) {
        fields.add(new GraphQLResponseField("createdTime").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection lastModified() {
        return lastModified(null);
    }

    public WarehouseTableResponseProjection lastModified(String alias) {
        fields.add(new GraphQLResponseField("lastModified").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection viewQuery() {
        return viewQuery(null);
    }

    public WarehouseTableResponseProjection viewQuery(String alias) {
        fields.add(new GraphQLResponseField("viewQuery").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection viewIsMaterialized() {
        return viewIsMaterialized(null);
    }

    public WarehouseTableResponseProjection viewIsMaterialized(String alias) {
        fields.add(new GraphQLResponseField("viewIsMaterialized").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection path() {
        return path(null);
    }

    public WarehouseTableResponseProjection path(String alias) {
        fields.add(new GraphQLResponseField("path").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection priority() {
        return priority(null);
    }

    public WarehouseTableResponseProjection priority(String alias) {
        fields.add(new GraphQLResponseField("priority").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection isDeleted() {
        return isDeleted(null);
    }

    public WarehouseTableResponseProjection isDeleted(String alias) {
        fields.add(new GraphQLResponseField("isDeleted").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection mcon() {
        return mcon(null);
    }

    public WarehouseTableResponseProjection mcon(String alias) {
        fields.add(new GraphQLResponseField("mcon").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection nodeId() {
        return nodeId(null);
    }

    public WarehouseTableResponseProjection nodeId(String alias) {
        fields.add(new GraphQLResponseField("nodeId").alias(alias));
        return this;
    }

    public WarehouseTableResponseProjection typename() {
        return typename(null);
    }

    /**
     * Requests the GraphQL __typename meta-field, which the server answers with the object's type
     * name.
     */
    public WarehouseTableResponseProjection typename(String alias) {
        fields.add(new GraphQLResponseField("__typename").alias(alias));
        return this;
    }
}
