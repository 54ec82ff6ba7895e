/*
 * Defines the dbt Cloud vocabulary as model-free Jena resources and properties, plus a generator
 * that coins stable IRIs for accounts, projects, environments, jobs and runs. Callers get a
 * StatefulGenerator from statefulGenerator, passing the target model and an IRI base. Each coin
 * method hashes a type key, the caller's context and the dbt Cloud id into an IRI through
 * KosOntologyGeneratorBase. Each generate method wraps that IRI in the matching Impl class bound
 * to the same model. The same context and id always give the same IRI, so an entity met twice maps
 * to one IRI.
 */
package org.garvora;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.garvora.dbt_cloud.Account;
import org.garvora.dbt_cloud.AccountImpl;
import org.garvora.dbt_cloud.Environment;
import org.garvora.dbt_cloud.EnvironmentImpl;
import org.garvora.dbt_cloud.Job;
import org.garvora.dbt_cloud.JobImpl;
import org.garvora.dbt_cloud.Project;
import org.garvora.dbt_cloud.ProjectImpl;
import org.garvora.dbt_cloud.Run;
import org.garvora.dbt_cloud.RunImpl;

/**
 * Vocabulary constants for the kos-dbt-cloud namespace: the dbt Cloud account, its projects,
 * environments, jobs and runs.
 */
public class DbtCloudKosTerms {

    public static final String NS = "https://open-kos.org/ext/kos-dbt-cloud/";

    /**
     * The map also covers kos-dbt by reading DbtKosTerms.NS, a compile-time constant, so using it
     * does not depend on DbtKosTerms being initialized. Guava's builder keeps insertion order and
     * throws at build, during class load, if a prefix key is added twice.
     */
    public static final Map<String, String> CANONICAL_NS_MAP = ImmutableMap.<String, String>builder()
        .put("kos-codegen", "https://open-kos.org/codegen/")
        .put("owl", "http://www.w3.org/2002/07/owl#")
        .put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
        .put("xsd", "http://www.w3.org/2001/XMLSchema#")
        .put("rdfs", "http://www.w3.org/2000/01/rdf-schema#")
        .put("prov", "http://www.w3.org/ns/prov#")
        .put("kos", "https://open-kos.org/schema/")
        .put("kos-dbt", DbtKosTerms.NS)
        .put("kos-dbt-cloud", NS)
        .build();

    /**
     * ResourceFactory makes resources tied to no model, so these constants are only IRIs for use
     * in statements; writing triples still needs a Model.
     */
    public static final Resource Account = ResourceFactory.createResource(NS + "Account");
    public static final Resource Environment = ResourceFactory.createResource(NS + "Environment");
    public static final Resource Job = ResourceFactory.createResource(NS + "Job");
    public static final Resource JobCommand = ResourceFactory.createResource(NS + "JobCommand");
    public static final Resource JobCommandList = ResourceFactory.createResource(NS + "JobCommandList");
    public static final Resource Project = ResourceFactory.createResource(NS + "Project");
    public static final Resource Run = ResourceFactory.createResource(NS + "Run");
    public static final Property command = ResourceFactory.createProperty(NS + "command");
    public static final Property configuredBy = ResourceFactory.createProperty(NS + "configuredBy");
    public static final Property controlledBy = ResourceFactory.createProperty(NS + "controlledBy");
    public static final Property generatedArtifactsFor = ResourceFactory.createProperty(NS + "generatedArtifactsFor");
    public static final Property hasCommandSteps = ResourceFactory.createProperty(NS + "hasCommandSteps");
    public static final Property hasProject = ResourceFactory.createProperty(NS + "hasProject");
    public static final Property hasStep = ResourceFactory.createProperty(NS + "hasStep");
    public static final Property repositoryName = ResourceFactory.createProperty(NS + "repositoryName");
    public static final Property scheduleCronSpecification = ResourceFactory.createProperty(NS + "scheduleCronSpecification");
    public static final Property scheduleDescription = ResourceFactory.createProperty(NS + "scheduleDescription");

    /**
     * Each call gives a new generator. IRIs depend only on iriBase and the arguments, so two
     * generators with the same base coin identical IRIs.
     */
    public static StatefulGenerator statefulGenerator(Model model, String iriBase) {
        return new StatefulGenerator(model, iriBase);
    }

    /**
     * dbt Cloud ids are unique across the whole service, so an id within its context names each
     * resource.
     */
    public static class StatefulGenerator extends KosOntologyGeneratorBase {

        private final Model model;
        private final String iriBase;

        /**
         * Package-private, so code outside org.garvora gets a generator only through
         * statefulGenerator.
         */
        StatefulGenerator(Model model, String iriBase) {
            this.model = model;
            this.iriBase = iriBase;
        }

        /**
         * The type key is passed twice, as the path segment and as the first hashed part. Example:
         * context "ctx" and id "12" hash the text "dbt-cloud-account/ctx/12", giving
         * iriBase/dbt-cloud-account/ followed by the SHA-256 hex.
         */
        public String coinAccountIri(String context, String id) {
            return coinIriFromHash(iriBase, "dbt-cloud-account", context, "dbt-cloud-account", id);
        }

        /**
         * Nothing is checked before wrapping: a null id is hashed as "null" and still yields an
         * IRI.
         */
        public Account generateAccount(String context, String id) {
            return new AccountImpl(model, coinAccountIri(context, id));
        }

        /**
         * Each kind has its own key, so the same numeric id used for a project and for a job gives
         * two different IRIs.
         */
        public String coinProjectIri(String context, String id) {
            return coinIriFromHash(iriBase, "dbt-cloud-project", context, "dbt-cloud-project", id);
        }

        public Project generateProject(String context, String id) {
            return new ProjectImpl(model, coinProjectIri(context, id));
        }

        public String coinEnvironmentIri(String context, String id) {
            return coinIriFromHash(iriBase, "dbt-cloud-environment", context, "dbt-cloud-environment", id);
        }

        public Environment generateEnvironment(String context, String id) {
            return new EnvironmentImpl(model, coinEnvironmentIri(context, id));
        }

        public String coinJobIri(String context, String id) {
            return coinIriFromHash(iriBase, "dbt-cloud-job", context, "dbt-cloud-job", id);
        }

        public Job generateJob(String context, String id) {
            return new JobImpl(model, coinJobIri(context, id));
        }

        public String coinRunIri(String context, String id) {
            return coinIriFromHash(iriBase, "dbt-cloud-run", context, "dbt-cloud-run", id);
        }

        /**
         * Only context and id go into a run's IRI; its job and project play no part in it.
         */
        public Run generateRun(String context, String id) {
            return new RunImpl(model, coinRunIri(context, id));
        }
    }
}
