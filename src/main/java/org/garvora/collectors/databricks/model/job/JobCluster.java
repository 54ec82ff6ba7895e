/*
 * Pairs a key with a cluster spec; tasks refer to it through their jobClusterKey.
 */
package org.garvora.collectors.databricks.model.job;

import lombok.Getter;
import lombok.Setter;

import org.garvora.collectors.databricks.model.cluster.Cluster;

/**
 * A cluster spec shared by the tasks of a job under its key.
 */
@Getter
@Setter
public class JobCluster {
    private String jobClusterKey;
    private Cluster newCluster;
}
