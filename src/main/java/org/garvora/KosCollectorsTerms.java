/*
 * Defines the collectors vocabulary: the Collector class and its properties, plus message levels
 * and types. Levels and types exist both as IRI resources and as enums that pair each term with a
 * display label. The enums are what KosCollectorLogMessageHandler takes. getTerm gives the IRI to
 * write in RDF, toString gives the label to show, and each enum's TYPE_TERM names the class its
 * members belong to.
 */
package org.garvora;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * Vocabulary constants for the KOS collectors namespace. The collector individuals themselves live
 * under INSTANCES_NS.
 */
public class KosCollectorsTerms {

    public static final String NS = "https://open-kos.org/schema/collectors/";

    /**
     * This starts with NS, so every instance IRI also begins with the schema namespace.
     */
    public static final String INSTANCES_NS = "https://open-kos.org/schema/collectors/instances/";

    /**
     * Maps both namespaces to their own prefixes. Guava's builder rejects a repeated key when
     * build runs at class load, though two prefixes may share a value.
     */
    public static final Map<String, String> CANONICAL_NS_MAP = ImmutableMap.<String, String>builder()
        .put("kos-codegen", "https://open-kos.org/codegen/")
        .put("owl", "http://www.w3.org/2002/07/owl#")
        .put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
        .put("xsd", "http://www.w3.org/2001/XMLSchema#")
        .put("rdfs", "http://www.w3.org/2000/01/rdf-schema#")
        .put("prov", "http://www.w3.org/ns/prov#")
        .put("kos", "https://open-kos.org/schema/")
        .put("kos-collectors", NS)
        .put("collectors-instances", INSTANCES_NS)
        .build();

    public static final Resource Collector = ResourceFactory.createResource(NS + "Collector");
    public static final Resource CollectorExecutionMessageLevel = ResourceFactory.createResource(NS + "CollectorExecutionMessageLevel");
    public static final Resource CollectorExecutionMessageType = ResourceFactory.createResource(NS + "CollectorExecutionMessageType");
    public static final Property collectorImplementationIdentifier = ResourceFactory.createProperty(NS + "collectorImplementationIdentifier");
    public static final Property collectorName = ResourceFactory.createProperty(NS + "collectorName");

    /**
     * These are the individuals for each level and type. The enums below read them, so renaming
     * one means updating the enum constant that refers to it.
     */
    public static final Resource COLLECTOR_EXECUTION_MESSAGE_LEVEL_ERROR = ResourceFactory.createResource(NS + "COLLECTOR_EXECUTION_MESSAGE_LEVEL_ERROR");
    public static final Resource COLLECTOR_EXECUTION_MESSAGE_LEVEL_INFORMATION = ResourceFactory.createResource(NS + "COLLECTOR_EXECUTION_MESSAGE_LEVEL_INFORMATION");
    public static final Resource COLLECTOR_EXECUTION_MESSAGE_LEVEL_WARNING = ResourceFactory.createResource(NS + "COLLECTOR_EXECUTION_MESSAGE_LEVEL_WARNING");
    public static final Resource COLLECTOR_EXECUTION_MESSAGE_TYPE_AUTHENTICATION = ResourceFactory.createResource(NS + "COLLECTOR_EXECUTION_MESSAGE_TYPE_AUTHENTICATION");
    public static final Resource COLLECTOR_EXECUTION_MESSAGE_TYPE_CONFIGURATION = ResourceFactory.createResource(NS + "COLLECTOR_EXECUTION_MESSAGE_TYPE_CONFIGURATION");
    public static final Resource COLLECTOR_EXECUTION_MESSAGE_TYPE_CONNECTION = ResourceFactory.createResource(NS + "COLLECTOR_EXECUTION_MESSAGE_TYPE_CONNECTION");
    public static final Resource COLLECTOR_EXECUTION_MESSAGE_TYPE_LINEAGE = ResourceFactory.createResource(NS + "COLLECTOR_EXECUTION_MESSAGE_TYPE_LINEAGE");
    public static final Resource COLLECTOR_EXECUTION_MESSAGE_TYPE_OTHER = ResourceFactory.createResource(NS + "COLLECTOR_EXECUTION_MESSAGE_TYPE_OTHER");
    public static final Resource COLLECTOR_EXECUTION_MESSAGE_TYPE_PERMISSIONS = ResourceFactory.createResource(NS + "COLLECTOR_EXECUTION_MESSAGE_TYPE_PERMISSIONS");

    /**
     * Each constant's Java name equals its label. Code that prints name(), as the log handler
     * does, and code that prints toString() give the same text only while that holds.
     */
    public static enum CollectorExecutionMessageTypeEnum implements KosTermEnum {
        Authentication("Authentication", COLLECTOR_EXECUTION_MESSAGE_TYPE_AUTHENTICATION),
        Configuration("Configuration", COLLECTOR_EXECUTION_MESSAGE_TYPE_CONFIGURATION),
        Connection("Connection", COLLECTOR_EXECUTION_MESSAGE_TYPE_CONNECTION),
        Lineage("Lineage", COLLECTOR_EXECUTION_MESSAGE_TYPE_LINEAGE),
        Other("Other", COLLECTOR_EXECUTION_MESSAGE_TYPE_OTHER),
        Permissions("Permissions", COLLECTOR_EXECUTION_MESSAGE_TYPE_PERMISSIONS);

        /**
         * Points from the enum to CollectorExecutionMessageType, the vocabulary class its terms
         * belong to.
         */
        public static final Resource TYPE_TERM = CollectorExecutionMessageType;

        private final String label;
        private final Resource term;

        CollectorExecutionMessageTypeEnum(String label, Resource term) {
            this.label = label;
            this.term = term;
        }

        @Override
        public Resource getTerm() {
            return term;
        }

        /**
         * Returns the label, not the constant name, so string concatenation or logging of a
         * constant shows the label.
         */
        @Override
        public String toString() {
            return label;
        }

    }

    /**
     * Declaration order fixes ordinal() and compareTo as Information < Warning < Error, so
     * reordering changes any comparison of levels.
     */
    public static enum CollectorExecutionMessageLevelEnum implements KosTermEnum {
        Information("Information", COLLECTOR_EXECUTION_MESSAGE_LEVEL_INFORMATION),
        Warning("Warning", COLLECTOR_EXECUTION_MESSAGE_LEVEL_WARNING),
        Error("Error", COLLECTOR_EXECUTION_MESSAGE_LEVEL_ERROR);

        /**
         * Plays the same role as TYPE_TERM in the type enum, pointing to
         * CollectorExecutionMessageLevel.
         */
        public static final Resource TYPE_TERM = CollectorExecutionMessageLevel;

        private final String label;
        private final Resource term;

        CollectorExecutionMessageLevelEnum(String label, Resource term) {
            this.label = label;
            this.term = term;
        }

        @Override
        public Resource getTerm() {
            return term;
        }

        @Override
        public String toString() {
            return label;
        }

    }

}
