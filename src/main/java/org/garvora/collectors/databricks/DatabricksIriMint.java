/*
 * Coins IRIs for Databricks objects and their catalog records; each record method takes the same
 * keys as its object method plus the catalog name.
 */
package org.garvora.collectors.databricks;

import org.apache.jena.rdf.model.Resource;

/**
 * IRIs of Databricks workspace objects, jobs, runs, tasks, clusters, storage credentials and
 * external locations, and of their catalog records.
 */
public interface DatabricksIriMint {

    Resource coinDatabricksObjectUri(String context, DatabricksObjectType type, String id);

    Resource coinDatabricksObjectRecordUri(String catalogName, String context, DatabricksObjectType type, String id);

    /**
     * A task is named by its job id together with its task key, rather than by a single id.
     */
    Resource coinDatabricksJobTaskUri(String context, DatabricksObjectType type, String jobId, String taskKey);

    Resource coinDatabricksJobTaskRecordUri(String catalogName, String context, DatabricksObjectType type, String jobId, String taskKey);
}
