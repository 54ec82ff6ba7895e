/*
 * Builds the field selection for a GraphQL query on a warehouse, adding one GraphQLResponseField
 * per chosen field to the inherited fields collection; each selector returns this for chaining.
 * Scalar selectors have a plain form delegating with a null alias, while the nested selectors
 * connections and tables take a sub-projection, and tables also accepts an argument object. all$
 * selects the scalars and both nested fields, and uses a per-instance counter map to cap how deep
 * the nested projections are expanded.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseField;
import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseProjection;

import java.util.HashMap;
import java.util.Map;

/**
 * Warehouse
 */
public class WarehouseResponseProjection extends GraphQLResponseProjection {
    /**
     * Counts, per nested path key, how many times all$ has expanded that path on this instance;
     * the count both gates the expansion and is subtracted from maxDepth for the sub-projection.
     */
    private final Map<String, Integer> projectionDepthOnFields = new HashMap<>();

    public WarehouseResponseProjection all$() {
        // Uses 3 as the depth budget when the caller gives none.
        return all$(3);
    }

    public WarehouseResponseProjection all$(int maxDepth) {
        id();
        uuid();
        name();
        connectionType();
        bqProjectId();
        // Worked example on a fresh instance with maxDepth 3: the count starts at 0, 0 <= 3 so it
        // becomes 1 and the connections sub-projection is expanded with 3 - 1 = 2. A second
        // all$(3) on the same instance raises it to 2 and passes 1; once the count has reached 4
        // the check fails and connections is no longer added.
        if (projectionDepthOnFields.getOrDefault("WarehouseResponseProjection.ConnectionResponseProjection.connections", 0) <= maxDepth) { 
            projectionDepthOnFields.put("WarehouseResponseProjection.ConnectionResponseProjection.connections",
                projectionDepthOnFields.getOrDefault("WarehouseResponseProjection.ConnectionResponseProjection.connections", 0) + 1);
            connections(new ConnectionResponseProjection().all$(maxDepth - projectionDepthOnFields.getOrDefault("WarehouseResponseProjection.ConnectionResponseProjection.connections", 0)));
        }
        // tables uses its own key, so its count and remaining budget move independently of
        // connections, following the same arithmetic.
        if (projectionDepthOnFields.getOrDefault("WarehouseResponseProjection.WarehouseTableConnectionResponseProjection.tables", 0) <= maxDepth) { 
            projectionDepthOnFields.put("WarehouseResponseProjection.WarehouseTableConnectionResponseProjection.tables",
                projectionDepthOnFields.getOrDefault("WarehouseResponseProjection.WarehouseTableConnectionResponseProjection.tables", 0) + 1);
            tables(new WarehouseTableConnectionResponseProjection().all$(maxDepth - projectionDepthOnFields.getOrDefault("WarehouseResponseProjection.WarehouseTableConnectionResponseProjection.tables", 0)));
        }
        typename();
        return this;
    }

    public WarehouseResponseProjection id() {
        return id(null);
    }
    public WarehouseResponseProjection id(String alias) {
        fields.add(new GraphQLResponseField("id").alias(alias));
        return this;
    }

    public WarehouseResponseProjection uuid() {
        return uuid(null);
    }
    public WarehouseResponseProjection uuid(String alias) {
        fields.add(new GraphQLResponseField("uuid").alias(alias));
        return this;
    }

    public WarehouseResponseProjection name() {
        return name(null);
    }
    public WarehouseResponseProjection name(String alias) {
        fields.add(new GraphQLResponseField("name").alias(alias));
        return this;
    }

    public WarehouseResponseProjection connectionType() {
        return connectionType(null);
    }
    public WarehouseResponseProjection connectionType(String alias) {
        fields.add(new GraphQLResponseField("connectionType").alias(alias));
        return this;
    }

    public WarehouseResponseProjection bqProjectId() {
        return bqProjectId(null);
    }
    public WarehouseResponseProjection bqProjectId(String alias) {
        fields.add(new GraphQLResponseField("bqProjectId").alias(alias));
        return this;
    }

        public WarehouseResponseProjection connections(ConnectionResponseProjection subProjection) {
        return connections(null, subProjection);
        }
    public WarehouseResponseProjection connections(String alias, ConnectionResponseProjection subProjection) {
        fields.add(new GraphQLResponseField("connections")
                .alias(alias)
                .projection(subProjection));
        return this;
    }

    public WarehouseResponseProjection tables(WarehouseTableConnectionResponseProjection subProjection) {
        // The cast to String is needed because a bare null would fit both tables(String, ...) and
        // tables(WarehouseTablesParametrizedInput, ...), which would not compile.
        return tables((String) null, subProjection);
        }
    public WarehouseResponseProjection tables(String alias, WarehouseTableConnectionResponseProjection subProjection) {
        fields.add(new GraphQLResponseField("tables")
                .alias(alias)
                .projection(subProjection));
        return this;
    }

        public WarehouseResponseProjection tables(WarehouseTablesParametrizedInput input, WarehouseTableConnectionResponseProjection subProjection) {
        return tables(null, input, subProjection);
        }

    /**
     * Like the unparametrized form, but also attaches input as the field's arguments through
     * parameters.
     */
    public WarehouseResponseProjection tables(String alias, WarehouseTablesParametrizedInput input, WarehouseTableConnectionResponseProjection subProjection) {
        fields.add(new GraphQLResponseField("tables")
                .alias(alias)
                .parameters(input)
                .projection(subProjection));
        return this;
    }

    public WarehouseResponseProjection typename() {
        return typename(null);
    }
    public WarehouseResponseProjection typename(String alias) {
        fields.add(new GraphQLResponseField("__typename").alias(alias));
        return this;
    }
}
