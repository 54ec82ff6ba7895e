/*
 * Quartz cron schedule of a job, with its time zone and pause status.
 */
package org.garvora.collectors.databricks.model.job;

import lombok.Getter;

@Getter
public class Schedule {
    private String quartzCronExpression;
    private String timezoneId;
    private String pauseStatus;
}
