/*
 * Declares the kos-aws-dynamodb vocabulary as constants built from NS plus a local name, a prefix
 * map for writing those terms compactly, and a generator that coins IRIs for indexes and streams
 * and types them in a given model. ResourceFactory makes the constants, so they belong to no model
 * and only enter a graph when used in a statement. A generator comes from statefulGenerator and
 * keeps one model and one IRI base for its whole life. Each generate method gets its IRI from the
 * matching coin method, so both give the same IRI for the same arguments.
 */
package org.garvora;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * Terms of the kos-aws-dynamodb ontology: classes, properties and the enumerable individuals that
 * the DynamoDB enums map AWS strings to.
 */
public class AWSDynamoDbKosTerms {

    /**
     * NS ends with a slash, so NS + "DynamoDBTable" already gives {NS}DynamoDBTable, and every
     * term below relies on that by adding no separator. Because NS is a constant variable, code
     * that reads it keeps the old value until that code is recompiled.
     */
    public static final String NS = "https://open-kos.org/ext/kos-aws-dynamodb/";

    /**
     * Prefix-to-namespace pairs in the same form as the KosTerms map that AbstractBaseKosCollector
     * passes to Model.setNsPrefixes, so a model given this map can write
     * kos-aws-dynamodb:DynamoDBTable instead of the full IRI. The Guava builder throws when a
     * prefix is added twice, and that happens during class loading; the built map refuses changes.
     */
    public static final Map<String, String> CANONICAL_NS_MAP = ImmutableMap.<String,String>builder()
        .put("kos-codegen", "https://open-kos.org/codegen/")
        .put("kos-aws-dynamodb", NS)
        .put("owl", "http://www.w3.org/2002/07/owl#")
        .put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
        .put("xml", "http://www.w3.org/XML/1998/namespace")
        .put("xsd", "http://www.w3.org/2001/XMLSchema#")
        .put("rdfs", "http://www.w3.org/2000/01/rdf-schema#")
        .put("prov", "http://www.w3.org/ns/prov#")
        .put("kos", "https://open-kos.org/schema/")
        .build();

    public static final Resource DynamoDBAttribute = ResourceFactory.createResource(NS + "DynamoDBAttribute");
    public static final Resource DynamoDBStream = ResourceFactory.createResource(NS + "DynamoDBStream");
    public static final Resource DynamoDBTable = ResourceFactory.createResource(NS + "DynamoDBTable");
    public static final Resource GlobalSecondaryIndex = ResourceFactory.createResource(NS + "GlobalSecondaryIndex");
    public static final Resource LocalSecondaryIndex = ResourceFactory.createResource(NS + "LocalSecondaryIndex");
    /**
     * Predicates are made with createProperty so they fit the predicate slot of Model.add. Each
     * IRI is NS plus the exact field name, so renaming a field without its string, or the reverse,
     * makes the Java name and the RDF name differ.
     */
    public static final Property hasAttributeType = ResourceFactory.createProperty(NS + "hasAttributeType");
    public static final Property hasGlobalSecondaryIndex = ResourceFactory.createProperty(NS + "hasGlobalSecondaryIndex");
    public static final Property hasIndexStatus = ResourceFactory.createProperty(NS + "hasIndexStatus");
    public static final Property hasLocalSecondaryIndex = ResourceFactory.createProperty(NS + "hasLocalSecondaryIndex");
    public static final Property hasPartitionKey = ResourceFactory.createProperty(NS + "hasPartitionKey");
    public static final Property hasSortKey = ResourceFactory.createProperty(NS + "hasSortKey");
    public static final Property hasStream = ResourceFactory.createProperty(NS + "hasStream");
    public static final Property hasStreamStatus = ResourceFactory.createProperty(NS + "hasStreamStatus");
    public static final Property hasStreamViewType = ResourceFactory.createProperty(NS + "hasStreamViewType");
    public static final Property hasTableClass = ResourceFactory.createProperty(NS + "hasTableClass");
    public static final Property hasTableStatus = ResourceFactory.createProperty(NS + "hasTableStatus");
    public static final Property arn = ResourceFactory.createProperty(NS + "arn");
    public static final Property itemCount = ResourceFactory.createProperty(NS + "itemCount");
    public static final Property sizeInBytes = ResourceFactory.createProperty(NS + "sizeInBytes");
    public static final Property streamEnabled = ResourceFactory.createProperty(NS + "streamEnabled");

    /**
     * Individuals are named by group and then value, for example ATTRIBUTE_TYPE_ plus STRING. A
     * value that has no constant here has no individual to point to.
     */
    public static final Resource ATTRIBUTE_TYPE_STRING = ResourceFactory.createResource(NS + "ATTRIBUTE_TYPE_STRING");
    public static final Resource ATTRIBUTE_TYPE_NUMBER = ResourceFactory.createResource(NS + "ATTRIBUTE_TYPE_NUMBER");
    public static final Resource ATTRIBUTE_TYPE_BINARY = ResourceFactory.createResource(NS + "ATTRIBUTE_TYPE_BINARY");
    /**
     * Index statuses have their own GLOBAL_SECONDARY_INDEX_STATUS group, separate from
     * TABLE_STATUS, so an ACTIVE index and an ACTIVE table are different resources with different
     * IRIs.
     */
    public static final Resource GLOBAL_SECONDARY_INDEX_STATUS_CREATING = ResourceFactory.createResource(NS + "GLOBAL_SECONDARY_INDEX_STATUS_CREATING");
    public static final Resource GLOBAL_SECONDARY_INDEX_STATUS_UPDATING = ResourceFactory.createResource(NS + "GLOBAL_SECONDARY_INDEX_STATUS_UPDATING");
    public static final Resource GLOBAL_SECONDARY_INDEX_STATUS_DELETING = ResourceFactory.createResource(NS + "GLOBAL_SECONDARY_INDEX_STATUS_DELETING");
    public static final Resource GLOBAL_SECONDARY_INDEX_STATUS_ACTIVE = ResourceFactory.createResource(NS + "GLOBAL_SECONDARY_INDEX_STATUS_ACTIVE");
    public static final Resource STREAM_STATUS_ENABLING = ResourceFactory.createResource(NS + "STREAM_STATUS_ENABLING");
    public static final Resource STREAM_STATUS_ENABLED = ResourceFactory.createResource(NS + "STREAM_STATUS_ENABLED");
    public static final Resource STREAM_STATUS_DISABLING = ResourceFactory.createResource(NS + "STREAM_STATUS_DISABLING");
    public static final Resource STREAM_STATUS_DISABLED = ResourceFactory.createResource(NS + "STREAM_STATUS_DISABLED");
    public static final Resource STREAM_VIEW_TYPE_KEYS_ONLY = ResourceFactory.createResource(NS + "STREAM_VIEW_TYPE_KEYS_ONLY");
    public static final Resource STREAM_VIEW_TYPE_NEW_IMAGE = ResourceFactory.createResource(NS + "STREAM_VIEW_TYPE_NEW_IMAGE");
    public static final Resource STREAM_VIEW_TYPE_OLD_IMAGE = ResourceFactory.createResource(NS + "STREAM_VIEW_TYPE_OLD_IMAGE");
    public static final Resource STREAM_VIEW_TYPE_NEW_AND_OLD_IMAGE = ResourceFactory.createResource(NS + "STREAM_VIEW_TYPE_NEW_AND_OLD_IMAGE");
    public static final Resource TABLE_CLASS_STANDARD = ResourceFactory.createResource(NS + "TABLE_CLASS_STANDARD");
    public static final Resource TABLE_CLASS_STANDARD_INFREQUENT_ACCESS = ResourceFactory.createResource(NS + "TABLE_CLASS_STANDARD_INFREQUENT_ACCESS");
    public static final Resource TABLE_STATUS_CREATING = ResourceFactory.createResource(NS + "TABLE_STATUS_CREATING");
    public static final Resource TABLE_STATUS_UPDATING = ResourceFactory.createResource(NS + "TABLE_STATUS_UPDATING");
    public static final Resource TABLE_STATUS_DELETING = ResourceFactory.createResource(NS + "TABLE_STATUS_DELETING");
    public static final Resource TABLE_STATUS_ACTIVE = ResourceFactory.createResource(NS + "TABLE_STATUS_ACTIVE");
    public static final Resource TABLE_STATUS_ARCHIVING = ResourceFactory.createResource(NS + "TABLE_STATUS_ARCHIVING");
    public static final Resource TABLE_STATUS_ARCHIVED = ResourceFactory.createResource(NS + "TABLE_STATUS_ARCHIVED");
    public static final Resource TABLE_STATUS_INACCESSIBLE_ENCRYPTION_CREDENTIALS = ResourceFactory.createResource(NS + "TABLE_STATUS_INACCESSIBLE_ENCRYPTION_CREDENTIALS");

    /**
     * The constructor is package-private, so this is the way to get a generator from outside the
     * package. Each call makes a new generator, and generators given the same model write into the
     * same graph.
     */
    public static StatefulGenerator statefulGenerator(Model model, String iriBase) {
        return new StatefulGenerator(model, iriBase);
    }

    /**
     * Coins IRIs under one base and creates the typed resources in one model.
     */
    public static class StatefulGenerator extends KosOntologyGeneratorBase {

        /**
         * Both fields are fixed at construction, so one generator always writes into one model
         * under one base; another base needs another generator.
         */
        private final Model model;
        private final String iriBase;

        StatefulGenerator(Model model, String iriBase) {
            this.model = model;
            this.iriBase = iriBase;
        }

        /**
         * Passes the IRI base, the label "globalSecondaryIndex", context and subContext, the same
         * label again, then region, table and index to the inherited coinIriFromHash. The local
         * index method differs only by its label, so a global and a local index with the same
         * names are coined from different arguments.
         */
        public String coinGlobalSecondaryIndexIri(String context, String subContext, String region, String table, String index) {
            return coinIriFromHash(iriBase, "globalSecondaryIndex", context, subContext, "globalSecondaryIndex", region, table, index);
        }

        public Resource generateGlobalSecondaryIndex(String context, String subContext, String region, String table, String index) {
            // Model.createResource with a type also adds an rdf:type GlobalSecondaryIndex
            // statement. A model holds each statement once, so a repeat call that coins the same
            // IRI adds nothing new.
            return model.createResource(coinGlobalSecondaryIndexIri(context, subContext, region, table, index), GlobalSecondaryIndex);
        }

        public String coinLocalSecondaryIndexIri(String context, String subContext, String region, String table, String index) {
            return coinIriFromHash(iriBase, "localSecondaryIndex", context, subContext, "localSecondaryIndex", region, table, index);
        }

        public Resource generateLocalSecondaryIndex(String context, String subContext, String region, String table, String index) {
            return model.createResource(coinLocalSecondaryIndexIri(context, subContext, region, table, index), LocalSecondaryIndex);
        }

        /**
         * The IRI is coined from the stream ARN with context and subContext, with no region or
         * table, unlike the index methods.
         */
        public String coinDynamoDBStreamIri(String context, String subContext, String streamArn) {
            return coinIriFromHash(iriBase, "dynamoDBStream", context, subContext, "dynamoDBStream", streamArn);
        }

        public Resource generateDynamoDBStream(String context, String subContext, String streamArn) {
            return model.createResource(coinDynamoDBStreamIri(context, subContext, streamArn), DynamoDBStream);
        }
    }
}
