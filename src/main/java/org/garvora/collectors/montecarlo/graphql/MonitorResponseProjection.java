/*
 * Builds the selection set for a monitor query by appending one GraphQLResponseField per call to
 * the inherited fields collection and returning this, so calls chain. Each field has a no-argument
 * method that passes a null alias and an alias-taking method that does the appending, which lets a
 * caller rename a field in the response. all$ selects the scalar fields in one fixed sequence.
 * scheduleConfig is the only field that needs a sub-projection, and it is added only through its
 * own method.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseField;
import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseProjection;

public class MonitorResponseProjection extends GraphQLResponseProjection {

    /**
     * Compared with Monitor, ruleName and snoozeUntilTime are requested here even though Monitor
     * has no field for them, so Jackson discards them. Monitor's entityMcons and scheduleConfig
     * are never requested by this method, so they stay null when a response built from this
     * selection is read.
     */
    public MonitorResponseProjection all$() {
        uuid();
        monitorType();
        createdTime();
        lastUpdateTime();
        creatorId();
        updaterId();
        resourceId();
        entities();
        scheduleType();
        name();
        ruleName();
        description();
        notes();
        labels();
        severity();
        isSnoozeable();
        isPaused();
        isTemplateManaged();
        namespace();
        monitorFields();
        isSnoozed();
        snoozeUntilTime();
        monitorStatus();
        typename();
        return this;
    }

    /**
     * Every scalar field method here follows one shape: the no-argument form forwards a null
     * alias, and the alias form appends a field named exactly as in the schema.
     */
    public MonitorResponseProjection uuid() {
        return uuid(null);
    }
    public MonitorResponseProjection uuid(String alias) {
        fields.add(new GraphQLResponseField("uuid").alias(alias));
        return this;
    }
    public MonitorResponseProjection monitorType() {
        return monitorType(null);
    }
    /**
     * monitorType is selected with no sub-projection. On the Monitor side, its custom deserializer
     * turns the value into UserDefinedMonitors.
     */
    public MonitorResponseProjection monitorType(String alias) {
        fields.add(new GraphQLResponseField("monitorType").alias(alias));
        return this;
    }
    public MonitorResponseProjection createdTime() {
        return createdTime(null);
    }
    public MonitorResponseProjection createdTime(String alias) {
        fields.add(new GraphQLResponseField("createdTime").alias(alias));
        return this;
    }
    public MonitorResponseProjection lastUpdateTime() {
        return lastUpdateTime(null);
    }
    public MonitorResponseProjection lastUpdateTime(String alias) {
        fields.add(new GraphQLResponseField("lastUpdateTime").alias(alias));
        return this;
    }
    public MonitorResponseProjection creatorId() {
        return creatorId(null);
    }
    public MonitorResponseProjection creatorId(String alias) {
        fields.add(new GraphQLResponseField("creatorId").alias(alias));
        return this;
    }
    public MonitorResponseProjection updaterId() {
        return updaterId(null);
    }
    public MonitorResponseProjection updaterId(String alias) {
        fields.add(new GraphQLResponseField("updaterId").alias(alias));
        return this;
    }
    public MonitorResponseProjection resourceId() {
        return resourceId(null);
    }
    public MonitorResponseProjection resourceId(String alias) {
        fields.add(new GraphQLResponseField("resourceId").alias(alias));
        return this;
    }
    /**
     * Only entities is requested. Monitor also has an entityMcons list, which this class has no
     * method to request.
     */
    public MonitorResponseProjection entities() {
        return entities(null);
    }
    public MonitorResponseProjection entities(String alias) {
        fields.add(new GraphQLResponseField("entities").alias(alias));
        return this;
    }
    public MonitorResponseProjection scheduleType() {
        return scheduleType(null);
    }
    public MonitorResponseProjection scheduleType(String alias) {
        fields.add(new GraphQLResponseField("scheduleType").alias(alias));
        return this;
    }
    public MonitorResponseProjection name() {
        return name(null);
    }
    public MonitorResponseProjection name(String alias) {
        fields.add(new GraphQLResponseField("name").alias(alias));
        return this;
    }
    /**
     * Monitor has no ruleName field, so this value is dropped when the response is read into
     * Monitor.
     */
    public MonitorResponseProjection ruleName() {
        return ruleName(null);
    }
    public MonitorResponseProjection ruleName(String alias) {
        fields.add(new GraphQLResponseField("ruleName").alias(alias));
        return this;
    }
    public MonitorResponseProjection description() {
        return description(null);
    }
    public MonitorResponseProjection description(String alias) {
        fields.add(new GraphQLResponseField("description").alias(alias));
        return this;
    }
    public MonitorResponseProjection notes() {
        return notes(null);
    }
    public MonitorResponseProjection notes(String alias) {
        fields.add(new GraphQLResponseField("notes").alias(alias));
        return this;
    }
    public MonitorResponseProjection labels() {
        return labels(null);
    }
    public MonitorResponseProjection labels(String alias) {
        fields.add(new GraphQLResponseField("labels").alias(alias));
        return this;
    }
    public MonitorResponseProjection severity() {
        return severity(null);
    }
    public MonitorResponseProjection severity(String alias) {
        fields.add(new GraphQLResponseField("severity").alias(alias));
        return this;
    }
    public MonitorResponseProjection isSnoozeable() {
        return isSnoozeable(null);
    }
    public MonitorResponseProjection isSnoozeable(String alias) {
        fields.add(new GraphQLResponseField("isSnoozeable").alias(alias));
        return this;
    }
    public MonitorResponseProjection isPaused() {
        return isPaused(null);
    }
    public MonitorResponseProjection isPaused(String alias) {
        fields.add(new GraphQLResponseField("isPaused").alias(alias));
        return this;
    }
    public MonitorResponseProjection isTemplateManaged() {
        return isTemplateManaged(null);
    }
    public MonitorResponseProjection isTemplateManaged(String alias) {
        fields.add(new GraphQLResponseField("isTemplateManaged").alias(alias));
        return this;
    }
    public MonitorResponseProjection namespace() {
        return namespace(null);
    }
    public MonitorResponseProjection namespace(String alias) {
        fields.add(new GraphQLResponseField("namespace").alias(alias));
        return this;
    }
    /**
     * scheduleConfig is an object-valued field, so it takes a
     * ScheduleConfigOutputResponseProjection for its nested selection. all$ never calls it, so a
     * caller that wants schedule data must add it explicitly.
     */
    public MonitorResponseProjection scheduleConfig(ScheduleConfigOutputResponseProjection subProjection) {
        return scheduleConfig(null, subProjection);
    }
    public MonitorResponseProjection scheduleConfig(String alias, ScheduleConfigOutputResponseProjection subProjection) {
        fields.add(new GraphQLResponseField("scheduleConfig").alias(alias).projection(subProjection));
        return this;
    }
    public MonitorResponseProjection monitorFields() {
        return monitorFields(null);
    }
    public MonitorResponseProjection monitorFields(String alias) {
        fields.add(new GraphQLResponseField("monitorFields").alias(alias));
        return this;
    }
    public MonitorResponseProjection isSnoozed() {
        return isSnoozed(null);
    }
    public MonitorResponseProjection isSnoozed(String alias) {
        fields.add(new GraphQLResponseField("isSnoozed").alias(alias));
        return this;
    }
    /**
     * Like ruleName, snoozeUntilTime has no matching Monitor field and is ignored on
     * deserialization.
     */
    public MonitorResponseProjection snoozeUntilTime() {
        return snoozeUntilTime(null);
    }
    public MonitorResponseProjection snoozeUntilTime(String alias) {
        fields.add(new GraphQLResponseField("snoozeUntilTime").alias(alias));
        return this;
    }
    public MonitorResponseProjection monitorStatus() {
        return monitorStatus(null);
    }
    public MonitorResponseProjection monitorStatus(String alias) {
        fields.add(new GraphQLResponseField("monitorStatus").alias(alias));
        return this;
    }
    /**
     * Adds the GraphQL __typename meta-field, which returns the concrete type name of the monitor
     * object.
     */
    public MonitorResponseProjection typename() {
        return typename(null);
    }
    public MonitorResponseProjection typename(String alias) {
        fields.add(new GraphQLResponseField("__typename").alias(alias));
        return this;
    }

}
