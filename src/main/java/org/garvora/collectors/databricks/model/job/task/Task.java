/*
 * Holds one task of a job as jobs/list with expand_tasks, or jobs/get, returns it; the kind of
 * work sits in one of eight sub-task objects. getTaskType checks them in a fixed order and maps
 * the first non-null one to a TaskType whose resource names the task type. The cluster comes from
 * existingClusterId, from newCluster, or from jobClusterKey, which names an entry of the job's
 * jobClusters. SqlTask keeps its four possible targets as raw maps and derives an id and a
 * matching property from whichever target is set.
 */
package org.garvora.collectors.databricks.model.job.task;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.garvora.DatabricksKosTerms;
import org.garvora.collectors.databricks.model.cluster.Cluster;
import org.garvora.collectors.databricks.model.job.EmailNotifications;

/**
 * A task of a job. Its type is not a field of the API: it follows from which sub-task is set.
 */
@Getter
public class Task {
    private String taskKey;
    private String description;
    /**
     * Keys of the tasks in the same job that this one waits for; null, not empty, when depends_on
     * is absent.
     */
    private List<Dependency> dependsOn;
    private String existingClusterId;
    private Cluster newCluster;
    /**
     * A key, not a spec: it names a JobCluster in JobSettings.jobClusters.
     */
    private String jobClusterKey;
    private List<TaskLibrary> libraries;
    private EmailNotifications emailNotifications;
    /**
     * Omitted limits read 0, and an omitted retry_on_timeout reads false.
     */
    private int timeoutSeconds;
    private int maxRetries;
    private int minRetryIntervalMillis;
    private boolean retryOnTimeout;
    private NotebookTask notebookTask;
    private SparkJarTask sparkJarTask;
    private SparkPythonTask sparkPythonTask;
    private SparkSubmitTask sparkSubmitTask;
    private PipelineTask pipelineTask;
    private PythonWheelTask pythonWheelTask;
    private SqlTask sqlTask;
    private DbtTask dbtTask;

    /**
     * The type of the first sub-task set, or null when none is known.
     */
    public TaskType getTaskType() {
        // The first match wins when several sub-tasks are set, so notebookTask and sqlTask
        // together give NOTEBOOK. sparkPythonTask maps to PYTHON_SCRIPT.
        return notebookTask != null ? TaskType.NOTEBOOK
                : sparkJarTask != null ? TaskType.SPARK_JAR
                : sparkPythonTask != null ? TaskType.PYTHON_SCRIPT
                : sparkSubmitTask != null ? TaskType.SPARK_SUBMIT
                : pipelineTask != null ? TaskType.PIPELINE
                : pythonWheelTask != null ? TaskType.PYTHON_WHEEL
                : sqlTask != null ? TaskType.SQL
                : dbtTask != null ? TaskType.DBT
                : null;
    }

    /**
     * Built only by getTaskType and never read from JSON, because the API has no task type field.
     */
    @Getter
    @RequiredArgsConstructor
    public enum TaskType {
        NOTEBOOK(DatabricksKosTerms.DATABRICKS_TASK_TYPE_NOTEBOOK),
        SPARK_JAR(DatabricksKosTerms.DATABRICKS_TASK_TYPE_SPARK_JAR),
        PYTHON_SCRIPT(DatabricksKosTerms.DATABRICKS_TASK_TYPE_PYTHON_SCRIPT),
        SPARK_SUBMIT(DatabricksKosTerms.DATABRICKS_TASK_TYPE_SPARK_SUBMIT),
        PIPELINE(DatabricksKosTerms.DATABRICKS_TASK_TYPE_PIPELINE),
        PYTHON_WHEEL(DatabricksKosTerms.DATABRICKS_TASK_TYPE_PYTHON_WHEEL),
        SQL(DatabricksKosTerms.DATABRICKS_TASK_TYPE_SQL),
        DBT(DatabricksKosTerms.DATABRICKS_TASK_TYPE_DBT);

        private final Resource typeResource;
    }

    /**
     * Only task_key is read from each depends_on entry; other keys are dropped.
     */
    @Getter
    public static class Dependency {
        private String taskKey;
    }

    @Getter
    public static class NotebookTask {
        private String notebookPath;
        private String source;
        private Map<String, String> baseParameters;
    }

    @Getter
    public static class SparkJarTask {
        private String mainClassName;
        private List<String> parameters;
    }

    @Getter
    public static class SparkPythonTask {
        private String pythonFile;
        private List<String> parameters;
    }

    @Getter
    public static class SparkSubmitTask {
        private List<String> parameters;
    }

    @Getter
    public static class PipelineTask {
        private String pipelineId;
        /**
         * false when full_refresh is absent.
         */
        private boolean fullRefresh;
    }

    @Getter
    public static class PythonWheelTask {
        private String packageName;
        private String entryPoint;
        private List<String> parameters;
        private Map<String, String> namedParameters;
    }

    /**
     * Runs one of a saved query, a dashboard, an alert or a SQL file.
     */
    @Getter
    public static class SqlTask {
        private String warehouseId;
        private Map<String, String> parameters;
        @Getter(AccessLevel.NONE)
        @JsonProperty
        private Map<String, Object> query;
        @Getter(AccessLevel.NONE)
        @JsonProperty
        private Map<String, Object> dashboard;
        @Getter(AccessLevel.NONE)
        @JsonProperty
        private Map<String, Object> alert;
        @Getter(AccessLevel.NONE)
        @JsonProperty
        private Map<String, Object> file;

        public String getId() {
            // Tries query, dashboard, alert, then file, and reads that target's id key as text;
            // for example, a query of {query_id: 42} gives "42". A missing key, or no target at
            // all, gives null.
            return query != null ? Objects.toString(query.get("query_id"), null)
                    : dashboard != null ? Objects.toString(dashboard.get("dashboard_id"), null)
                    : alert != null ? Objects.toString(alert.get("alert_id"), null)
                    : file != null ? Objects.toString(file.get("path"), null)
                    : null;
        }

        /**
         * The property that holds getId() for the kind of SQL object run.
         */
        public Property getTaskProperty() {
            // Uses the same order as getId, so the property matches the id. With no target set it
            // returns filePath, while getId returns null.
            return query != null ? DatabricksKosTerms.queryId
                    : dashboard != null ? DatabricksKosTerms.dashboardId
                    : alert != null ? DatabricksKosTerms.alertId
                    : DatabricksKosTerms.filePath;
        }
    }

    @Getter
    public static class DbtTask {
        private String projectDirectory;
        private String profilesDirectory;
        private String warehouseId;
        private String catalog;
        private String schema;
        private List<String> commands;
    }
}
