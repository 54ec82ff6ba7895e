package org.garvora.collectors.montecarlo.graphql;

import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseField;
import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseProjection;

public class PageInfoResponseProjection extends GraphQLResponseProjection {

    public PageInfoResponseProjection all$() {
        fields.add(new GraphQLResponseField("hasNextPage"));
        fields.add(new GraphQLResponseField("hasPreviousPage"));
        fields.add(new GraphQLResponseField("startCursor"));
        fields.add(new GraphQLResponseField("endCursor"));
        fields.add(new GraphQLResponseField("__typename"));
        return this;
    }
}
