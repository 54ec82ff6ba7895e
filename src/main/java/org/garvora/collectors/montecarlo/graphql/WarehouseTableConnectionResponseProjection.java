package org.garvora.collectors.montecarlo.graphql;

import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseField;
import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseProjection;

import java.util.HashMap;
import java.util.Map;

public class WarehouseTableConnectionResponseProjection extends GraphQLResponseProjection {

    private final Map<String, Integer> projectionDepthOnFields = new HashMap<>();

    public WarehouseTableConnectionResponseProjection all$(int maxDepth) {
        if (projectionDepthOnFields.getOrDefault("WarehouseTableConnectionResponseProjection.PageInfoResponseProjection.pageInfo", 0) <= maxDepth) {
            projectionDepthOnFields.put("WarehouseTableConnectionResponseProjection.PageInfoResponseProjection.pageInfo", projectionDepthOnFields.getOrDefault("WarehouseTableConnectionResponseProjection.PageInfoResponseProjection.pageInfo", 0) + 1);
            fields.add(new GraphQLResponseField("pageInfo").projection(new PageInfoResponseProjection().all$()));
        }
        if (projectionDepthOnFields.getOrDefault("WarehouseTableConnectionResponseProjection.WarehouseTableEdgeResponseProjection.edges", 0) <= maxDepth) {
            projectionDepthOnFields.put("WarehouseTableConnectionResponseProjection.WarehouseTableEdgeResponseProjection.edges", projectionDepthOnFields.getOrDefault("WarehouseTableConnectionResponseProjection.WarehouseTableEdgeResponseProjection.edges", 0) + 1);
            fields.add(new GraphQLResponseField("edges")
                    .projection(new WarehouseTableEdgeResponseProjection().all$(maxDepth - projectionDepthOnFields.getOrDefault("WarehouseTableConnectionResponseProjection.WarehouseTableEdgeResponseProjection.edges", 0))));
        }
        fields.add(new GraphQLResponseField("__typename"));
        return this;
    }
}
