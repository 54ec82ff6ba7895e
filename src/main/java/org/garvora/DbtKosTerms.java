/*
 * Defines the dbt vocabulary terms and a generator that coins hashed IRIs for dbt projects, their
 * nodes and their columns, creating each as a typed resource in the caller's model. The coin
 * methods nest: node IRIs hash the project name with the node's unique id, and column IRIs add the
 * column name to that. Every generate method calls Jena's createResource with a type, which adds
 * an rdf:type statement. Repeat calls reach the same IRI and add no second statement.
 */
package org.garvora;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * Vocabulary constants for the kos-dbt namespace: a dbt project with its models and sources.
 */
public class DbtKosTerms {

    public static final String NS = "https://open-kos.org/ext/kos-dbt/";

    /**
     * Unlike the dbt Cloud map, this one has no kos-dbt-cloud prefix.
     */
    public static final Map<String, String> CANONICAL_NS_MAP = ImmutableMap.<String, String>builder()
        .put("kos-codegen", "https://open-kos.org/codegen/")
        .put("owl", "http://www.w3.org/2002/07/owl#")
        .put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
        .put("xsd", "http://www.w3.org/2001/XMLSchema#")
        .put("rdfs", "http://www.w3.org/2000/01/rdf-schema#")
        .put("prov", "http://www.w3.org/ns/prov#")
        .put("kos", "https://open-kos.org/schema/")
        .put("kos-dbt", NS)
        .build();

    public static final Resource DbtModel = ResourceFactory.createResource(NS + "DbtModel");
    public static final Resource DbtProject = ResourceFactory.createResource(NS + "DbtProject");
    public static final Resource DbtSource = ResourceFactory.createResource(NS + "DbtSource");
    public static final Property dbtVersion = ResourceFactory.createProperty(NS + "dbtVersion");
    public static final Property hasModel = ResourceFactory.createProperty(NS + "hasModel");
    public static final Property hasSource = ResourceFactory.createProperty(NS + "hasSource");
    public static final Property materialization = ResourceFactory.createProperty(NS + "materialization");
    public static final Property relationName = ResourceFactory.createProperty(NS + "relationName");

    public static StatefulGenerator statefulGenerator(Model model, String iriBase) {
        return new StatefulGenerator(model, iriBase);
    }

    /**
     * Models and sources are named by their dbt unique id within the project, columns by name
     * within their model or source.
     */
    public static class StatefulGenerator extends KosOntologyGeneratorBase {

        private final Model model;
        private final String iriBase;

        StatefulGenerator(Model model, String iriBase) {
            this.model = model;
            this.iriBase = iriBase;
        }

        public String coinDbtProjectIri(String context, String project) {
            return coinIriFromHash(iriBase, "dbt-project", context, "dbt-project", project);
        }

        /**
         * Example: context "ctx" and project "shop" hash the text "dbt-project/ctx/shop".
         */
        public Resource generateDbtProject(String context, String project) {
            return model.createResource(coinDbtProjectIri(context, project), DbtProject);
        }

        public String coinDbtNodeIri(String context, String project, String uniqueId) {
            return coinIriFromHash(iriBase, "dbt-node", context, "dbt-node", project, uniqueId);
        }

        /**
         * Models and sources share the dbt-node key and the same hashed inputs, so only uniqueId
         * separates them. One uniqueId passed to both methods yields a single IRI typed as both
         * DbtModel and DbtSource.
         */
        public Resource generateDbtModel(String context, String project, String uniqueId) {
            return model.createResource(coinDbtNodeIri(context, project, uniqueId), DbtModel);
        }

        public Resource generateDbtSource(String context, String project, String uniqueId) {
            return model.createResource(coinDbtNodeIri(context, project, uniqueId), DbtSource);
        }

        public String coinDbtColumnIri(String context, String project, String uniqueId, String column) {
            return coinIriFromHash(iriBase, "dbt-column", context, "dbt-column", project, uniqueId, column);
        }

        /**
         * The column is typed with KosTerms.Column from the core vocabulary rather than a dbt
         * class. The column name is hashed as given, so "ID" and "id" give different IRIs.
         */
        public Resource generateDbtColumn(String context, String project, String uniqueId, String column) {
            return model.createResource(coinDbtColumnIri(context, project, uniqueId, column), KosTerms.Column);
        }
    }
}
