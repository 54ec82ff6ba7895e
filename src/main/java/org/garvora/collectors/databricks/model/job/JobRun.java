/*
 * A run summary, as getLatestCompletedJobRun reads it from runs/list.
 */
package org.garvora.collectors.databricks.model.job;

import lombok.Getter;

/**
 * A run of a job; the times are epoch milliseconds, end_time 0 while it runs.
 */
@Getter
public class JobRun {
    private String runId;
    private long startTime;
    private long endTime;
}
