/*
 * Builds the nested selection set for an incident summary, appending one field per call and
 * returning this so calls chain. IncidentResponseProjection.all$ fills it through this class's
 * all$.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseField;
import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseProjection;

public class IncidentSummaryResponseProjection extends GraphQLResponseProjection {

    /**
     * Selects only the fields that IncidentSummary can hold, plus __typename. keyAssets and hasRca
     * are left out and must be requested explicitly.
     */
    public IncidentSummaryResponseProjection all$() {
        incidentId();
        tables();
        typename();
        return this;
    }

    public IncidentSummaryResponseProjection incidentId() {
        return incidentId(null);
    }
    public IncidentSummaryResponseProjection incidentId(String alias) {
        fields.add(new GraphQLResponseField("incidentId").alias(alias));
        return this;
    }
    public IncidentSummaryResponseProjection tables() {
        return tables(null);
    }
    public IncidentSummaryResponseProjection tables(String alias) {
        fields.add(new GraphQLResponseField("tables").alias(alias));
        return this;
    }
    /**
     * IncidentSummary has no keyAssets or hasRca field. If requested, these values are dropped by
     * its ignoreUnknown setting rather than causing a failure.
     */
    public IncidentSummaryResponseProjection keyAssets() {
        return keyAssets(null);
    }
    public IncidentSummaryResponseProjection keyAssets(String alias) {
        fields.add(new GraphQLResponseField("keyAssets").alias(alias));
        return this;
    }
    public IncidentSummaryResponseProjection hasRca() {
        return hasRca(null);
    }
    public IncidentSummaryResponseProjection hasRca(String alias) {
        fields.add(new GraphQLResponseField("hasRca").alias(alias));
        return this;
    }
    public IncidentSummaryResponseProjection typename() {
        return typename(null);
    }
    public IncidentSummaryResponseProjection typename(String alias) {
        fields.add(new GraphQLResponseField("__typename").alias(alias));
        return this;
    }

}
