/*
 * Maps one job from the API, renaming two JSON members onto clearer fields and hiding the nested
 * schedule behind a getter for its cron text.
 */
package org.garvora.collectors.dbt.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;

/**
 * A dbt Cloud job as the API returns it.
 */
@Getter
public class Job {
    private Integer id;
    private String name;
    @JsonProperty("execute_steps")
    private List<String> executionSteps = List.of();
    @JsonProperty("cron_humanized")
    private String scheduleDescription;
    @Getter(lombok.AccessLevel.NONE)
    @JsonProperty
    private Schedule schedule;

    /**
     * Null when the job has no schedule object or the schedule has no cron.
     */
    public String getScheduleCronSpecification() {
        return schedule == null ? null : schedule.cron;
    }

    static class Schedule {
        public String cron;
    }
}
