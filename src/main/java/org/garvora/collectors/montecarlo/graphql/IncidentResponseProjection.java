/*
 * Builds the selection set for an incident query by appending GraphQLResponseField entries to the
 * inherited fields collection and returning this, so calls chain. Each field has a no-argument
 * method that passes a null alias and an alias-taking method that does the appending. all$ selects
 * every scalar field plus summary, whose nested selection comes from
 * IncidentSummaryResponseProjection.all$. A per-instance counter map limits how many times summary
 * is added across repeated all$ calls on the same object.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseField;
import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseProjection;

import java.util.HashMap;
import java.util.Map;

public class IncidentResponseProjection extends GraphQLResponseProjection {

    // Counts how often each nested projection was expanded by all$, to bound recursion depth
    private final Map<String, Integer> projectionDepthOnFields = new HashMap<>();

    /**
     * Uses a limit of 3, so on one fresh instance the first four calls each add summary (counts 0,
     * 1, 2, 3 all pass) and the fifth skips it.
     */
    public IncidentResponseProjection all$() {
        return all$(3);
    }

    /**
     * The limit is compared against how many times this instance has already added summary, not
     * against how deeply the query nests. A negative maxDepth makes the test 0 <= maxDepth fail,
     * so summary is never selected.
     */
    public IncidentResponseProjection all$(int maxDepth) {
        id();
        uuid();
        owner();
        severity();
        feedback();
        feedbackTime();
        project();
        dataset();
        schema();
        incidentType();
        incidentSubTypes();
        incidentTime();
        reactionType();
        // Reads the counter for this key, defaulting to 0 when absent. The test is inclusive, so
        // maxDepth 0 still allows one summary on a fresh instance.
        if (projectionDepthOnFields.getOrDefault("IncidentResponseProjection.IncidentSummaryResponseProjection.summary", 0) <= maxDepth) {
            // Increments before adding the field, so the next all$ call on this instance sees the
            // higher count. The key must match the one read above, or the counter never grows.
            projectionDepthOnFields.put("IncidentResponseProjection.IncidentSummaryResponseProjection.summary", projectionDepthOnFields.getOrDefault("IncidentResponseProjection.IncidentSummaryResponseProjection.summary", 0) + 1);
            // The nested projection runs its own all$, which takes no depth argument and selects
            // incidentId, tables and __typename.
            summary(new IncidentSummaryResponseProjection().all$());
        }
        // __typename is the GraphQL meta-field that returns the concrete object type name of each
        // result.
        typename();
        return this;
    }

    public IncidentResponseProjection id() {
        return id(null);
    }
    /**
     * Every single-field method follows this shape: it appends a field named exactly as the schema
     * field, applies the alias and returns this for chaining.
     */
    public IncidentResponseProjection id(String alias) {
        fields.add(new GraphQLResponseField("id").alias(alias));
        return this;
    }
    public IncidentResponseProjection uuid() {
        return uuid(null);
    }
    public IncidentResponseProjection uuid(String alias) {
        fields.add(new GraphQLResponseField("uuid").alias(alias));
        return this;
    }
    public IncidentResponseProjection owner() {
        return owner(null);
    }
    public IncidentResponseProjection owner(String alias) {
        fields.add(new GraphQLResponseField("owner").alias(alias));
        return this;
    }
    public IncidentResponseProjection severity() {
        return severity(null);
    }
    public IncidentResponseProjection severity(String alias) {
        fields.add(new GraphQLResponseField("severity").alias(alias));
        return this;
    }
    public IncidentResponseProjection feedback() {
        return feedback(null);
    }
    public IncidentResponseProjection feedback(String alias) {
        fields.add(new GraphQLResponseField("feedback").alias(alias));
        return this;
    }
    public IncidentResponseProjection feedbackTime() {
        return feedbackTime(null);
    }
    public IncidentResponseProjection feedbackTime(String alias) {
        fields.add(new GraphQLResponseField("feedbackTime").alias(alias));
        return this;
    }
    public IncidentResponseProjection project() {
        return project(null);
    }
    public IncidentResponseProjection project(String alias) {
        fields.add(new GraphQLResponseField("project").alias(alias));
        return this;
    }
    public IncidentResponseProjection dataset() {
        return dataset(null);
    }
    public IncidentResponseProjection dataset(String alias) {
        fields.add(new GraphQLResponseField("dataset").alias(alias));
        return this;
    }
    public IncidentResponseProjection schema() {
        return schema(null);
    }
    public IncidentResponseProjection schema(String alias) {
        fields.add(new GraphQLResponseField("schema").alias(alias));
        return this;
    }
    public IncidentResponseProjection incidentType() {
        return incidentType(null);
    }
    public IncidentResponseProjection incidentType(String alias) {
        fields.add(new GraphQLResponseField("incidentType").alias(alias));
        return this;
    }
    public IncidentResponseProjection incidentSubTypes() {
        return incidentSubTypes(null);
    }
    public IncidentResponseProjection incidentSubTypes(String alias) {
        fields.add(new GraphQLResponseField("incidentSubTypes").alias(alias));
        return this;
    }
    public IncidentResponseProjection incidentTime() {
        return incidentTime(null);
    }
    public IncidentResponseProjection incidentTime(String alias) {
        fields.add(new GraphQLResponseField("incidentTime").alias(alias));
        return this;
    }
    public IncidentResponseProjection reactionType() {
        return reactionType(null);
    }
    public IncidentResponseProjection reactionType(String alias) {
        fields.add(new GraphQLResponseField("reactionType").alias(alias));
        return this;
    }
    public IncidentResponseProjection summary(IncidentSummaryResponseProjection subProjection) {
        return summary(null, subProjection);
    }
    /**
     * Unlike the scalar fields, summary carries a sub-projection, which supplies the nested
     * selection for this object-valued field.
     */
    public IncidentResponseProjection summary(String alias, IncidentSummaryResponseProjection subProjection) {
        fields.add(new GraphQLResponseField("summary").alias(alias).projection(subProjection));
        return this;
    }
    public IncidentResponseProjection typename() {
        return typename(null);
    }
    public IncidentResponseProjection typename(String alias) {
        fields.add(new GraphQLResponseField("__typename").alias(alias));
        return this;
    }

}
