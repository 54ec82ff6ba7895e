/*
 * Top-level job from jobs/list or jobs/get; its name, tasks and clusters sit under settings.
 */
package org.garvora.collectors.databricks.model.job;

import lombok.Getter;

/**
 * A job of the jobs API; created_time is in epoch milliseconds.
 */
@Getter
public class Job {
    private String jobId;
    private String creatorUserName;
    private long createdTime;
    private JobSettings settings;
    private String runAsUserName;
}
