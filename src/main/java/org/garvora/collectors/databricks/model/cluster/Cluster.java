/*
 * A cluster spec read from clusters/get or from a new_cluster block. The autoscale range is
 * reachable only through the two worker getters.
 */
package org.garvora.collectors.databricks.model.cluster;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * A cluster of the clusters API, or the new_cluster spec of a job or task.
 */
@Getter
public class Cluster {
    private String clusterId;
    private String clusterName;
    private String sparkVersion;
    private String nodeTypeId;
    private String driverNodeTypeId;
    /**
     * 0 when num_workers is absent.
     */
    private int numWorkers;
    @Getter(AccessLevel.NONE)
    @JsonProperty
    private Autoscale autoscale;
    private DockerImage dockerImage;
    private Map<String, String> customTags;
    private Map<String, String> defaultTags;
    private Map<String, String> sparkConf;
    private AwsAttributes awsAttributes;

    /**
     * 0 for a cluster of fixed size; so is getAutoscaleMinWorkers.
     */
    public int getAutoscaleMaxWorkers() {
        return autoscale == null ? 0 : autoscale.maxWorkers;
    }

    public int getAutoscaleMinWorkers() {
        return autoscale == null ? 0 : autoscale.minWorkers;
    }

    @Getter
    public static class DockerImage {
        private String url;
    }

    /**
     * Jackson fills these public fields from max_workers and min_workers.
     */
    static class Autoscale {
        public int maxWorkers;
        public int minWorkers;
    }
}
