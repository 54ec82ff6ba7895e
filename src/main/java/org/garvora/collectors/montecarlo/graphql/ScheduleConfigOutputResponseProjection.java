/*
 * Builds the field selection for a GraphQL query on a schedule config by adding one
 * GraphQLResponseField per chosen field to the inherited fields collection. Each selector has a
 * plain form that delegates with a null alias and an alias form that does the adding, and every
 * method returns this so calls can be chained. all$ simply calls every plain selector, including
 * __typename, in declaration order.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseField;
import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLResponseProjection;

/**
 * Schedule config of user defined monitors.
 */
public class ScheduleConfigOutputResponseProjection extends GraphQLResponseProjection {
    /**
     * Selects every field of the type; none of them is a nested object, so unlike
     * WarehouseResponseProjection no depth limit is needed.
     */
    public ScheduleConfigOutputResponseProjection all$() {
        scheduleType();
        intervalMinutes();
        intervalCrontab();
        startTime();
        minIntervalMinutes();
        timezone();
        typename();
        return this;
    }

    public ScheduleConfigOutputResponseProjection scheduleType() {
        return scheduleType(null);
    }
    /**
     * A non-null alias renames the field in the response, which lets the same field be selected
     * twice under different keys.
     */
    public ScheduleConfigOutputResponseProjection scheduleType(String alias) {
        fields.add(new GraphQLResponseField("scheduleType").alias(alias));
        return this;
    }

    public ScheduleConfigOutputResponseProjection intervalMinutes() {
        return intervalMinutes(null);
    }
    public ScheduleConfigOutputResponseProjection intervalMinutes(String alias) {
        fields.add(new GraphQLResponseField("intervalMinutes").alias(alias));
        return this;
    }

    public ScheduleConfigOutputResponseProjection intervalCrontab() {
        return intervalCrontab(null);
    }
    public ScheduleConfigOutputResponseProjection intervalCrontab(String alias) {
        fields.add(new GraphQLResponseField("intervalCrontab").alias(alias));
        return this;
    }

    public ScheduleConfigOutputResponseProjection startTime() {
        return startTime(null);
    }
    public ScheduleConfigOutputResponseProjection startTime(String alias) {
        fields.add(new GraphQLResponseField("startTime").alias(alias));
        return this;
    }

    public ScheduleConfigOutputResponseProjection minIntervalMinutes() {
        return minIntervalMinutes(null);
    }
    public ScheduleConfigOutputResponseProjection minIntervalMinutes(String alias) {
        fields.add(new GraphQLResponseField("minIntervalMinutes").alias(alias));
        return this;
    }

    public ScheduleConfigOutputResponseProjection timezone() {
        return timezone(null);
    }
    public ScheduleConfigOutputResponseProjection timezone(String alias) {
        fields.add(new GraphQLResponseField("timezone").alias(alias));
        return this;
    }

    public ScheduleConfigOutputResponseProjection typename() {
        return typename(null);
    }
    /**
     * __typename is the standard GraphQL meta-field that returns the concrete type name of the
     * object.
     */
    public ScheduleConfigOutputResponseProjection typename(String alias) {
        fields.add(new GraphQLResponseField("__typename").alias(alias));
        return this;
    }
}
