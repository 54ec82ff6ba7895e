/*
 * Lists the object kinds. The IRI mint lower-cases a constant's name into object IRIs, so renaming
 * a constant changes every IRI minted for that kind.
 */
package org.garvora.collectors.databricks;

/**
 * Kinds of Databricks objects the collector coins IRIs for. The workspace kinds (NOTEBOOK,
 * DIRECTORY, LIBRARY, FILE, REPO, DASHBOARD) are also the object_type values of the workspace API.
 */
public enum DatabricksObjectType {
    NOTEBOOK,
    DIRECTORY,
    LIBRARY,
    FILE,
    REPO,
    DASHBOARD,
    JOB,
    JOB_RUN,
    JOB_TASK,
    CLUSTER,
    STORAGE_CREDENTIAL,
    EXTERNAL_LOCATION
}
