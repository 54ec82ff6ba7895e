/*
 * Builds the field selection for a connection identifier in a GraphQL query: each method appends
 * one field to the inherited fields collection and returns this, so calls chain.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseField;
import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseProjection;

public class ConnectionIdentifierResponseProjection extends GraphQLResponseProjection {
    /**
     * Selects key, value and __typename in that order; calling it a second time appends each field
     * again.
     */
    public ConnectionIdentifierResponseProjection all$() {
        key();
        value();
        typename();
        return this;
    }

    /**
     * The no-argument form delegates with a null alias, and every other field method here follows
     * the same pattern.
     */
    public ConnectionIdentifierResponseProjection key() {
        return key(null);
    }

    public ConnectionIdentifierResponseProjection key(String alias) {
        fields.add(new GraphQLResponseField("key").alias(alias));
        return this;
    }

    public ConnectionIdentifierResponseProjection value() {
        return value(null);
    }

    public ConnectionIdentifierResponseProjection value(String alias) {
        fields.add(new GraphQLResponseField("value").alias(alias));
        return this;
    }

    public ConnectionIdentifierResponseProjection typename() {
        return typename(null);
    }

    public ConnectionIdentifierResponseProjection typename(String alias) {
        fields.add(new GraphQLResponseField("__typename").alias(alias));
        return this;
    }
}
