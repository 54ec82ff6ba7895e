/*
 * Settings block of a job. Absent lists and maps stay null rather than empty, and absent int
 * limits read 0.
 */
package org.garvora.collectors.databricks.model.job;

import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.garvora.collectors.databricks.model.job.task.Task;

@Getter
public class JobSettings {
    private String name;
    private Map<String, String> tags;
    private List<Task> tasks;
    private List<JobCluster> jobClusters;
    private String format;
    private int timeoutSeconds;
    private int maxConcurrentRuns;
    private Schedule schedule;
    private EmailNotifications emailNotifications;
    private WebhookNotifications webhookNotifications;
    private GitSource gitSource;
}
