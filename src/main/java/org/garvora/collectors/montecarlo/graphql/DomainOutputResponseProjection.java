/*
 * Builds the GraphQL field selection for a domain; each method appends one field to the inherited
 * fields collection and returns this, so calls chain.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseField;
import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseProjection;

public class DomainOutputResponseProjection extends GraphQLResponseProjection {
    /**
     * Requests five fields, including createdByEmail, which DomainOutput does not store; its
     * ignoreUnknown setting lets Jackson drop that value instead of failing.
     */
    public DomainOutputResponseProjection all$() {
        uuid();
        name();
        description();
        createdByEmail();
        typename();
        return this;
    }

    public DomainOutputResponseProjection uuid() {
        return uuid(null);
    }

    public DomainOutputResponseProjection uuid(String alias) {
        fields.add(new GraphQLResponseField("uuid").alias(alias));
        return this;
    }

    public DomainOutputResponseProjection name() {
        return name(null);
    }

    public DomainOutputResponseProjection name(String alias) {
        fields.add(new GraphQLResponseField("name").alias(alias));
        return this;
    }

    public DomainOutputResponseProjection description() {
        return description(null);
    }

    public DomainOutputResponseProjection description(String alias) {
        fields.add(new GraphQLResponseField("description").alias(alias));
        return this;
    }

    /**
     * The no-argument form delegates with a null alias, like every other field method here.
     */
    public DomainOutputResponseProjection createdByEmail() {
        return createdByEmail(null);
    }

    public DomainOutputResponseProjection createdByEmail(String alias) {
        fields.add(new GraphQLResponseField("createdByEmail").alias(alias));
        return this;
    }

    public DomainOutputResponseProjection typename() {
        return typename(null);
    }

    public DomainOutputResponseProjection typename(String alias) {
        fields.add(new GraphQLResponseField("__typename").alias(alias));
        return this;
    }
}
