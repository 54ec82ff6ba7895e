/*
 * Builds the GraphQL field selection for a connection, adding scalar fields directly and nesting
 * the two identifier fields with a ConnectionIdentifierResponseProjection. Each method appends to
 * the inherited fields collection and returns this for chaining. all$ selects everything at once
 * and uses a per-instance counter map to cap how many times it nests the identifier projections.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseField;
import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseProjection;

import java.util.HashMap;
import java.util.Map;

public class ConnectionResponseProjection extends GraphQLResponseProjection {
    /**
     * Counts, for each nested field key, how many times all$ on this instance has nested that
     * field; it is never reset, so the cap applies across every call on the same object.
     */
    private final Map<String, Integer> projectionDepthOnFields = new HashMap<>();

    /**
     * Uses a depth limit of 3.
     */
    public ConnectionResponseProjection all$() {
        return all$(3);
    }

    /**
     * Always adds the five scalar fields, but not data or __typename, which callers must add
     * themselves. Each nested field is added only while its counter is at most maxDepth, and the
     * counter goes up by one each time it is added. With maxDepth 3 the counter reads 0, 1, 2 and
     * 3 over four calls, so the fourth call still nests. On the fifth call it reads 4, and both
     * nested fields are skipped while the scalars are still appended again.
     */
    public ConnectionResponseProjection all$(int maxDepth) {
        id();
        uuid();
        type();
        subtype();
        name();
        if (projectionDepthOnFields.getOrDefault("ConnectionResponseProjection.ConnectionIdentifierResponseProjection.connectionIdentifier", 0) <= maxDepth) {
            projectionDepthOnFields.put("ConnectionResponseProjection.ConnectionIdentifierResponseProjection.connectionIdentifier", projectionDepthOnFields.getOrDefault("ConnectionResponseProjection.ConnectionIdentifierResponseProjection.connectionIdentifier", 0) + 1);
            // A fresh identifier projection is built for each call and filled by its own all$, so
            // the nested selection is key, value and __typename.
            connectionIdentifier(new ConnectionIdentifierResponseProjection().all$());
        }
        if (projectionDepthOnFields.getOrDefault("ConnectionResponseProjection.ConnectionIdentifierResponseProjection.connectionIdentifiers", 0) <= maxDepth) {
            projectionDepthOnFields.put("ConnectionResponseProjection.ConnectionIdentifierResponseProjection.connectionIdentifiers", projectionDepthOnFields.getOrDefault("ConnectionResponseProjection.ConnectionIdentifierResponseProjection.connectionIdentifiers", 0) + 1);
            connectionIdentifiers(new ConnectionIdentifierResponseProjection().all$());
        }
        return this;
    }

    public ConnectionResponseProjection id() {
        return id(null);
    }

    public ConnectionResponseProjection id(String alias) {
        fields.add(new GraphQLResponseField("id").alias(alias));
        return this;
    }

    public ConnectionResponseProjection uuid() {
        return uuid(null);
    }

    public ConnectionResponseProjection uuid(String alias) {
        fields.add(new GraphQLResponseField("uuid").alias(alias));
        return this;
    }

    public ConnectionResponseProjection type() {
        return type(null);
    }

    public ConnectionResponseProjection type(String alias) {
        fields.add(new GraphQLResponseField("type").alias(alias));
        return this;
    }

    public ConnectionResponseProjection subtype() {
        return subtype(null);
    }

    public ConnectionResponseProjection subtype(String alias) {
        fields.add(new GraphQLResponseField("subtype").alias(alias));
        return this;
    }

    public ConnectionResponseProjection name() {
        return name(null);
    }

    public ConnectionResponseProjection name(String alias) {
        fields.add(new GraphQLResponseField("name").alias(alias));
        return this;
    }

    /**
     * Not selected by all$; Connection has no data field, so with ignoreUnknown set Jackson drops
     * this value when mapping into Connection.
     */
    public ConnectionResponseProjection data() {
        return data(null);
    }

    public ConnectionResponseProjection data(String alias) {
        fields.add(new GraphQLResponseField("data").alias(alias));
        return this;
    }

    @Deprecated
    public ConnectionResponseProjection connectionIdentifier(ConnectionIdentifierResponseProjection subProjection) {
        return connectionIdentifier(null, subProjection);
    }

    public ConnectionResponseProjection connectionIdentifier(String alias,
                                                             ConnectionIdentifierResponseProjection subProjection) {
        // The sub-projection is attached to this field, so the identifier's own selection is
        // nested under connectionIdentifier in the query.
        fields.add(new GraphQLResponseField("connectionIdentifier").alias(alias).projection(subProjection));
        return this;
    }

    public ConnectionResponseProjection connectionIdentifiers(
            ConnectionIdentifierResponseProjection subProjection) {
        return connectionIdentifiers(null, subProjection);
    }

    public ConnectionResponseProjection connectionIdentifiers(String alias,
                                                              ConnectionIdentifierResponseProjection subProjection) {
        fields.add(new GraphQLResponseField("connectionIdentifiers").alias(alias).projection(subProjection));
        return this;
    }

    public ConnectionResponseProjection typename() {
        return typename(null);
    }

    public ConnectionResponseProjection typename(String alias) {
        fields.add(new GraphQLResponseField("__typename").alias(alias));
        return this;
    }
}
