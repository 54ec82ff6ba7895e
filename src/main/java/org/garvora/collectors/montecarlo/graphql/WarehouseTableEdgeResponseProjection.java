package org.garvora.collectors.montecarlo.graphql;

import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseField;
import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseProjection;

import java.util.HashMap;
import java.util.Map;

public class WarehouseTableEdgeResponseProjection extends GraphQLResponseProjection {

    private final Map<String, Integer> projectionDepthOnFields = new HashMap<>();

    public WarehouseTableEdgeResponseProjection all$(int maxDepth) {
        if (projectionDepthOnFields.getOrDefault("WarehouseTableEdgeResponseProjection.WarehouseTableResponseProjection.node", 0) <= maxDepth) {
            projectionDepthOnFields.put("WarehouseTableEdgeResponseProjection.WarehouseTableResponseProjection.node", projectionDepthOnFields.getOrDefault("WarehouseTableEdgeResponseProjection.WarehouseTableResponseProjection.node", 0) + 1);
            fields.add(new GraphQLResponseField("node")
                    .projection(new WarehouseTableResponseProjection().all$(maxDepth - projectionDepthOnFields.getOrDefault("WarehouseTableEdgeResponseProjection.WarehouseTableResponseProjection.node", 0))));
        }
        fields.add(new GraphQLResponseField("cursor"));
        fields.add(new GraphQLResponseField("__typename"));
        return this;
    }
}
