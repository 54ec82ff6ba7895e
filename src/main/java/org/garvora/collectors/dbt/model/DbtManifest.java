/*
 * Jackson target for a dbt manifest.json, keeping only metadata, nodes and sources. Its maps and
 * lists default to empty, so code can iterate over them when the JSON omits them; the nested
 * objects metadata, config and dependsOn stay null then.
 */
package org.garvora.collectors.dbt.model;

import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * The parts of a dbt manifest.json that the collectors read. Nodes hold models, tests, seeds and
 * the rest, keyed by unique id; sources are apart.
 */
@Getter
public class DbtManifest {
    /**
     * Null when the manifest has no metadata member.
     */
    private Metadata metadata;
    private Map<String, Node> nodes = Map.of();
    private Map<String, Node> sources = Map.of();

    @Getter
    public static class Metadata {
        /**
         * Read from dbt_version when converted with DbtCloudApi's snake-case mapper.
         */
        private String dbtVersion;
    }

    /**
     * A manifest node or source; sources have an identifier instead of an alias.
     */
    @Getter
    public static class Node {
        /**
         * The same id as the key under which this node sits in nodes or sources.
         */
        private String uniqueId;
        private String resourceType;
        private String name;
        private String sourceName;
        private String database;
        private String schema;
        /**
         * Set for nodes; sources leave it null and carry identifier instead.
         */
        private String alias;
        private String identifier;
        private String description;
        /**
         * The compiled SQL of the node, null when the manifest has none.
         */
        private String compiledCode;
        private Map<String, Column> columns = Map.of();
        private Config config;
        /**
         * Null when the member is absent, unlike the columns map, which defaults to empty.
         */
        private DependsOn dependsOn;
    }

    @Getter
    public static class Column {
        private String description;
    }

    @Getter
    public static class Config {
        private String materialized;
    }

    @Getter
    public static class DependsOn {
        /**
         * Ids of the nodes this one depends on; empty when absent.
         */
        private List<String> nodes = List.of();
    }
}
