/*
 * Harvests dbt metadata through the dbt Cloud API and turns it into catalog resources.
 * getArtifacts runs an API health check, resolves the configured account and project, and picks a
 * run: either the configured run identifier or the latest successful run, optionally filtered by
 * environment and job. It then downloads that run's manifest, catalog and run results, along with
 * account, project, environment and job details, into a DbtArtifacts context.
 * collectFromArtifactsContext reads that context back and emits account, project, environment, job
 * and run resources, each linked to the ones built before it. dryRun reuses getArtifacts and turns
 * any missing piece into a CollectorException.
 */
package org.garvora.collectors.dbt;

import com.google.common.annotations.VisibleForTesting;

import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.vocabulary.RDF;
import org.garvora.CollectorException;
import org.garvora.DbtCloudKosTerms;
import org.garvora.DbtKosTerms;
import org.garvora.KosCollectorsTerms;
import org.garvora.KosTerms;
import org.garvora.collectors.dbt.cloud.DbtCloudApi;
import org.garvora.collectors.dbt.cloud.Environment;
import org.garvora.collectors.dbt.model.DbtManifest;
import org.garvora.collectors.dbt.model.Output;
import org.garvora.collectors.jdbc.ConnectionFactory;
import org.garvora.collectors.jdbc.DefaultConnectionFactory;
import org.garvora.events.EventReporter;
import org.garvora.external_ontologies.PROV;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collector that harvests dbt metadata from the dbt Cloud API.
 * <p>
 * Harvesting only occurs if a suitable dbt project job run is found. Otherwise, a warning is issued.
 * <p>
 * The collector will harvest the most recently completed successful run by default, but the configuration
 * can optionally be set to harvest a specific run.
 */
public class DbtCloudCollector extends AbstractDbtCollector<DbtCloudCollectorConfig, DbtCloudCollectorArtifactsContext> {
    private static final Logger log = LoggerFactory.getLogger(DbtCloudCollector.class);
    /**
     * Name reported by getCollectorName.
     */
    static final String COLLECTOR_NAME = "dbt Cloud";
    /**
     * Producer for an API instance based on configuration values
     */
    static final Function<DbtCloudCollectorConfig, DbtCloudApi> DEFAULT_API_PRODUCER = config ->
            new DbtCloudApi(
                    Optional.ofNullable(config.getDbtCloudHost()).orElse("cloud.getdbt.com"),
                    config.getMaxRetries(),
                    config.getRetryDelay()
            );
    /**
     * A mapping of environment and reporter to output producer
     */
    static final BiFunction<Environment, EventReporter, Output> DEFAULT_OUTPUT_PRODUCER = Output::fromEnvironment;
    /**
     * Applied once per getArtifacts call to build the API client from the configuration; the
     * default falls back to the public dbt Cloud host when the config has no host.
     */
    private final Function<DbtCloudCollectorConfig, DbtCloudApi> apiProducer;
    /**
     * Called with the environment matched to the chosen run; that environment is null when no
     * listed environment has the run's environment id.
     */
    private final BiFunction<Environment, EventReporter, Output> outputProducer;


    /**
     * Instantiates a new instance of {@link DbtCloudCollector}.
     */
    public DbtCloudCollector() {
        // Uses the default connection factory together with the default API and output producers.
        this(new DefaultConnectionFactory());
    }

    /**
     * Instantiates a new instance of {@link DbtCloudCollector} with the given {@link ConnectionFactory}.
     *
     * @param connectionFactory the ConnectionFactory for creating DB connections for the given target
     */
    @VisibleForTesting
    DbtCloudCollector(ConnectionFactory connectionFactory) {
        // Chains to the private constructor with both default producers.
        this(connectionFactory, DEFAULT_API_PRODUCER, DEFAULT_OUTPUT_PRODUCER);
    }

    /**
     * Instantiates a new instance of {@link DbtCloudCollector} with the given {@link ConnectionFactory} and
     * a custom api factory.
     *
     * @param connectionFactory the ConnectionFactory for creating DB connections for the given target
     * @param apiProducer       a producer for the Dbt Cloud API
     */
    @VisibleForTesting
    DbtCloudCollector(ConnectionFactory connectionFactory, Function<DbtCloudCollectorConfig, DbtCloudApi> apiProducer) {
        // Keeps the default output producer and replaces only the API producer.
        this(connectionFactory, apiProducer, DEFAULT_OUTPUT_PRODUCER);
    }

    /**
     * Instantiates a new instance of {@link DbtCloudCollector} with the given {@link ConnectionFactory} and
     * a custom output factory.
     *
     * @param connectionFactory the ConnectionFactory for creating DB connections for the given target
     * @param outputProducer    a producer for the the Output configuration to dbt and alternative credentials
     */
    @VisibleForTesting
    DbtCloudCollector(ConnectionFactory connectionFactory, BiFunction<Environment, EventReporter, Output> outputProducer) {
        // Keeps the default API producer and replaces only the output producer.
        this(connectionFactory, DEFAULT_API_PRODUCER, outputProducer);
    }

    /**
     * Instantiates a new instance of {@link DbtCloudCollector} with the given {@link ConnectionFactory} and
     * custom producers.
     *
     * @param connectionFactory the ConnectionFactory for creating DB connections for the given target
     * @param apiProducer       a producer for the Dbt Cloud API
     * @param outputProducer    a producer for the the Output configuration to dbt and alternative credentials
     */
    private DbtCloudCollector(ConnectionFactory connectionFactory, Function<DbtCloudCollectorConfig, DbtCloudApi> apiProducer, BiFunction<Environment, EventReporter, Output> outputProducer) {
        // The connection factory goes to the base class; this class only keeps the two producers.
        super(connectionFactory);
        this.apiProducer = apiProducer;
        this.outputProducer = outputProducer;
    }

    /**
     * Builds resources in a fixed order because each later one links to earlier ones. The project
     * is controlledBy the account, the environment hasProject the project, and the job hasProject
     * the project and is configuredBy the environment. When an earlier piece is absent, null is
     * passed to these links.
     */
    @Override
    protected void collectFromArtifactsContext(DbtCloudCollectorConfig config, DbtArtifacts<DbtCloudCollectorArtifactsContext> artifacts) {
        final DbtCloudCollectorArtifactsContext context = artifacts.getArtifactsContext();
        // Every generateX call below uses the same generator, the config context and the id as
        // text, so resources are keyed by context plus dbt Cloud id.
        final DbtCloudKosTerms.StatefulGenerator statefulGenerator = DbtCloudKosTerms.statefulGenerator(getCatalogModel(), config.getIriBase());
        org.garvora.dbt_cloud.Account account = null;
        // The account is built only when both the account and its id are present; otherwise
        // account stays null for the project link.
        if (context.getAccount() != null) {
            final Integer id = context.getAccount().getId();
            if (id != null) {
                account = statefulGenerator.generateAccount(config.getContext(), id.toString());
                account.localId(id.toString())
                        .title(context.getAccount().getName());
                account.emit();
            }
        }
        org.garvora.dbt_cloud.Project project = null;
        if (context.getProject() != null) {
            // Unlike account, environment and job, the project id is not null-checked here; it is
            // turned into text with String.valueOf for both the key and the localId.
            final var id = context.getProject().getId();
            project = statefulGenerator.generateProject(config.getContext(), String.valueOf(id));
            project.controlledBy(account);
            project.repositoryName(context.getProject().getRepositoryName());
            project.localId(String.valueOf(id))
                    .title(context.getProject().getName());
            project.emit();
        }
        org.garvora.dbt_cloud.Environment environment = null;
        if (context.getEnvironment() != null) {
            final Integer id = context.getEnvironment().getId();
            if (id != null) {
                environment = statefulGenerator.generateEnvironment(config.getContext(), id.toString());
                environment.hasProject(project);
                environment.localId(id.toString())
                        .title(context.getEnvironment().getName());
                final Resource environmentResource = environment.getWrappedResource();
                // Each connection detail becomes a blank KeyValuePair resource linked from the
                // environment, and entries with a null key or value are skipped. For example, a
                // map {"type": "snowflake"} yields one pair with key "type" and typed literal
                // value "snowflake".
                context.getEnvironment().getConnectionDetails().forEach((k, v) -> {
                    if (k != null && v != null) {
                        final Resource kvpResource = getCatalogModel().createResource();
                        getCatalogModel().add(kvpResource, RDF.type, KosTerms.KeyValuePair);
                        getCatalogModel().add(environmentResource, KosTerms.hasKeyValuePair, kvpResource);
                        getCatalogModel().add(kvpResource, KosTerms.keyValuePairKey, k);
                        getCatalogModel().add(kvpResource, KosTerms.keyValuePairValue, ResourceFactory.createTypedLiteral(v));
                    }
                });
                // Emitted only after the key-value pairs are attached to its wrapped resource.
                environment.emit();
            }
        }
        if (context.getJob() != null) {
            final Integer id = context.getJob().getId();
            if (id != null) {
                final org.garvora.dbt_cloud.Job job = statefulGenerator.generateJob(config.getContext(), id.toString());
                job.localId(id.toString()).title(context.getJob().getName());
                job.hasProject(project);
                job.configuredBy(environment)
                        .scheduleCronSpecification(context.getJob().getScheduleCronSpecification())
                        .scheduleDescription(context.getJob().getScheduleDescription());
                // Null steps are dropped before indexing so that listIndex values stay contiguous.
                // For example, [a, null, b] gives a at index 0 and b at index 1.
                final List<String> steps = context.getJob().getExecutionSteps().stream().filter(Objects::nonNull).toList();
                // No command list resource is created when no non-null steps remain.
                if (!steps.isEmpty()) {
                    final Resource listResource = getCatalogModel().createResource();
                    getCatalogModel().add(listResource, RDF.type, DbtCloudKosTerms.JobCommandList);
                    job.hasCommandSteps(listResource);
                    for (int i = 0; i < steps.size(); i++) {
                        final Resource listEntryResource = getCatalogModel().createResource();
                        getCatalogModel().add(listResource, DbtCloudKosTerms.hasStep, listEntryResource);
                        getCatalogModel().add(listEntryResource, RDF.type, DbtCloudKosTerms.JobCommand);
                        // hasStep triples carry no order, so listIndex records each command's
                        // position in the job.
                        getCatalogModel().add(listEntryResource, KosTerms.listIndex, ResourceFactory.createTypedLiteral(i));
                        getCatalogModel().add(listEntryResource, DbtCloudKosTerms.command, steps.get(i));
                    }
                }
                job.emit();
            }
        }
        // Unlike the other resources, the run has no null check on its id; its localId and title
        // are both the id as text.
        if (context.getRun() != null) {
            final var id = context.getRun().getId();
            final var run = statefulGenerator.generateRun(config.getContext(), String.valueOf(id));
            run.localId(String.valueOf(id)).title(String.valueOf(id));
            run.hasProject(project);
            // Links the run to every resource already typed DbtProject in the catalog model at
            // this point.
            getCatalogModel()
                    .listResourcesWithProperty(RDF.type, DbtKosTerms.DbtProject)
                    .forEach(run::generatedArtifactsFor);
            // Start and finish times go through the nullable helper, so a run missing either
            // timestamp still emits.
            addNullableZonedDateTimeLiteralToModel(run.getWrappedResource(), PROV.startedAtTime, context.getRun().getStartedAt());
            addNullableZonedDateTimeLiteralToModel(run.getWrappedResource(), PROV.endedAtTime, context.getRun().getFinishedAt());
            run.emit();
        }
    }

    @Override
    protected DbtArtifacts<DbtCloudCollectorArtifactsContext> getArtifacts(DbtCloudCollectorConfig config) throws CollectorException {
        // Stays null on every warning path, so callers receive null instead of an exception when
        // no usable run or artifacts exist.
        DbtArtifacts<DbtCloudCollectorArtifactsContext> ret = null;
        final var api = apiProducer.apply(config);
        // The health check runs before any account, project or run lookup.
        api.runHealthCheck(
                api.getApiHealthCheck(config.getDbtCloudApiKey(), config.getApiHttpHeaderMap())
        );
        final var account = config.getAccount();
        if (account != null) {
            // getProjectForConfig reports its own warning when it returns null, so this branch
            // adds none.
            final var project = getProjectForConfig(config, api, account);
            if (project != null) {
                var runIdentifier = config.getRunIdentifier();
                org.garvora.collectors.dbt.cloud.Run run = null;
                final Map<String, String> headers = config.getApiHttpHeaderMap();
                // Without a configured run identifier, the latest successful run is searched,
                // optionally narrowed by environment and job.
                if (runIdentifier == null) {
                    // numeric values are passed as ids, anything else as a name
                    Object environmentIdOrName = config.getEnvironmentIdOrName();
                    if (environmentIdOrName != null) {
                        try {
                            environmentIdOrName = Integer.parseInt(environmentIdOrName.toString());
                        } catch (NumberFormatException e) {
                            // keep the value as a name
                        }
                    }
                    // The job value gets the same id-or-name handling as the environment value.
                    Object jobIdOrName = config.getJobIdOrName();
                    if (jobIdOrName != null) {
                        try {
                            jobIdOrName = Integer.parseInt(jobIdOrName.toString());
                        } catch (NumberFormatException e) {
                            // keep the value as a name
                        }
                    }
                    final var mostRecentSuccessfulRun = api.findLatestSuccessfulRunFiltered(
                            config.getDbtCloudApiKey(),
                            account,
                            project,
                            environmentIdOrName,
                            jobIdOrName,
                            headers
                    );
                    if (mostRecentSuccessfulRun != null) {
                        run = mostRecentSuccessfulRun;
                        // The identifier is taken from the found run so that the artifact calls
                        // below use its id.
                        runIdentifier = mostRecentSuccessfulRun.getId();
                        log.debug("Harvesting dbt cloud artifacts from run " + runIdentifier + " that finished at " + mostRecentSuccessfulRun.getFinishedAt());
                    } else {
                        // Only warns; run stays null, which leads to the second warning at the end
                        // of this branch.
                        warnOfNoSuccessfulRunFound(config.getProject());
                    }
                } else {
                    // The configured identifier is looked up directly, and runIdentifier is then
                    // reset to the id the API returns for that run.
                    run = api.getRun(config.getDbtCloudApiKey(), account, runIdentifier, headers);
                    if (run != null) {
                        runIdentifier = run.getId();
                        log.debug("Harvesting dbt cloud artifacts from run with configured identifier " + runIdentifier);
                    } else {
                        reportWarning(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration, "Configured run identifier " + runIdentifier + " not found by api; unable to catalog metadata.", null);
                    }
                }
                // Both run-selection paths meet here; a null run means either no successful run
                // matched or the configured one was not found.
                if (run != null) {
                    // Only catalog.json is checked in the listing; the manifest and run results
                    // are fetched below without checking the listing first.
                    final var artifactNames = api.listArtifactsForRun(config.getDbtCloudApiKey(), account, runIdentifier, headers);
                    if (!artifactNames.contains("catalog.json")) {
                        warnOfNoArtifactsForRunIdentifier(runIdentifier);
                    } else {
                        // Effectively final copy so the environment filter lambda can read the
                        // run.
                        final var finalRun = run;
                        reportInfo("Using generated artifacts from run " + run.getId() + " that finished at "
                                + run.getFinishedAt().format(DateTimeFormatter.ISO_ZONED_DATE_TIME));
                        // The environment is matched by the run's environment id among all
                        // environments of the account, and the first match wins.
                        final var environment = api.listEnvironments(config.getDbtCloudApiKey(), account, headers)
                                .stream()
                                .filter(e -> e.getId().equals(finalRun.getEnvironmentId()))
                                .findFirst()
                                .orElse(null);
                        // A missing environment only warns; the artifacts are still built with a
                        // null environment and an output produced from null.
                        if (environment == null) {
                            reportWarning(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage, "Environment with id " + finalRun.getEnvironmentId() +
                                    " associated with run " + run.getId() + " does not exist, the collector will not be able to harvest database metadata and lineage", null);
                        } else {
                            reportInfo("This run is associated with Account: " + account + ", Environment: " +
                                    run.getEnvironmentId() + ", Project: " + run.getProjectId());
                        }
                        final var job = api.getJob(config.getDbtCloudApiKey(), account, finalRun.getJobId(), headers);
                        // The context project is fetched by the run's project id, while
                        // projectConfig comes from the project matched against the configuration.
                        ret = DbtArtifacts.<DbtCloudCollectorArtifactsContext>builder()
                                .projectConfig(project.asDbtProjectConfig())
                                .selectedOutput(outputProducer.apply(environment, getEventReporter()))
                                .manifest(api.getManifestArtifact(config.getDbtCloudApiKey(), account, runIdentifier, headers))
                                .catalog(api.getCatalogArtifact(config.getDbtCloudApiKey(), account, runIdentifier, headers))
                                .runResults(new HashSet<>(Collections.singletonList(api.getRunResultsArtifact(config.getDbtCloudApiKey(), account, runIdentifier, headers))))
                                .artifactsContext(DbtCloudCollectorArtifactsContext.builder()
                                        .environment(environment)
                                        .run(finalRun)
                                        .project(api.getProject(config.getDbtCloudApiKey(), account, finalRun.getProjectId(), headers))
                                        .account(api.getAccount(config.getDbtCloudApiKey(), account, headers))
                                        .job(job)
                                        .build())
                                .build();
                    }
                } else {
                    // Reached when neither the configured identifier nor the filtered search
                    // produced a run.
                    reportWarning(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration, "No run identifier specified, and no acceptable run found, so unable to obtain dbt artifacts. Unable to catalog metadata.", null);
                }
            }
        } else {
            reportWarning(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration, "No account identifier passed to collector; unable to catalog metadata.", "Specify the dbt account identifier.");
        }
        return ret;
    }

    /**
     * Turns each soft failure of getArtifacts into a CollectorException. It requires an account,
     * non-null artifacts, a manifest and a catalog; run results are not checked.
     */
    @Override
    protected void dryRun(DbtCloudCollectorConfig config) {
        // The account is checked before getArtifacts so that a missing account fails with its own
        // message, not the generic no-artifacts one.
        final var account = config.getAccount();
        if (account != null) {
            // getArtifacts has already reported a warning whenever it returns null; this path then
            // also throws.
            final DbtArtifacts<DbtCloudCollectorArtifactsContext> artifacts = getArtifacts(config);
            if (artifacts != null) {
                if (artifacts.getManifest() == null) {
                    throw new CollectorException("Dry run failed; no manifest.json obtained from dbt cloud API. Make sure the cataloged job included artifact generation.");
                }
                if (artifacts.getCatalog() == null) {
                    throw new CollectorException("Dry run failed; no catalog.json obtained from dbt cloud API. Make sure the cataloged job included artifact generation.");
                }
                // The project name comes from the project config built from the matched project.
                reportInfo("Dry run of dbt cloud collector successful, found required artifacts for project: " + artifacts.getProjectConfig().getName());
            } else {
                throw new CollectorException("Dry run failed; no artifacts produced by dbt cloud api");
            }
        } else {
            throw new CollectorException("Dry run failed; collector configuration does not include an account");
        }
    }

    /**
     * Package-private so the run-not-found warning can be observed or replaced; it is called only
     * when the filtered search returns no run.
     */
    @VisibleForTesting
    void warnOfNoSuccessfulRunFound(String projectName) {
        reportWarning("No successful run found for project " + projectName + "; unable to catalog metadata.");
    }

    /**
     * Called when the run's artifact listing lacks catalog.json.
     */
    @VisibleForTesting
    void warnOfNoArtifactsForRunIdentifier(Integer runIdentifier) {
        reportWarning("No generated documentation artifacts found for dbt cloud job run with identifier " + runIdentifier + "; unable to catalog metadata.");
    }

    /**
     * Always warns and hands back the given output unchanged, so only the environment-based output
     * from getArtifacts is ever used.
     */
    @Override
    protected Output createOutputFromConfig(DbtCloudCollectorConfig config, DbtManifest.Metadata manifestMetadata, Output output) {
        // creating an output from configuration alone is not supported
        reportWarning("dbt cloud collector does not support creating a dbt output solely from collector configuration");
        return output;
    }

    /**
     * Returns the first listed project whose id, as text, or whose name equals the configured
     * value; for example, "123" matches a project with id 123 or one named "123". It returns null
     * after a warning when nothing is configured or nothing matches.
     */
    private org.garvora.collectors.dbt.cloud.Project getProjectForConfig(DbtCloudCollectorConfig config, DbtCloudApi api, Integer account) {
        org.garvora.collectors.dbt.cloud.Project ret = null;
        final var configProjectIdentifier = config.getProject();
        if (configProjectIdentifier != null) {
            final Map<String, String> headers = config.getApiHttpHeaderMap();
            final var project = api.listProjects(config.getDbtCloudApiKey(), account, headers)
                    .stream()
                    .filter(p -> configProjectIdentifier.equals(String.valueOf(p.getId())) || configProjectIdentifier.equals(p.getName()))
                    .findFirst()
                    .orElse(null);
            if (project != null) {
                ret = project;
            } else {
                reportWarning(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration, "No project matching id/name " + configProjectIdentifier + " found; unable to catalog metadata", null);
            }
        } else {
            reportWarning(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration, "No project id/name passed to collector; unable to catalog metadata.", null);
        }
        return ret;
    }

    /**
     * Returns the constant shared with the static COLLECTOR_NAME field.
     */
    @Override
    protected String getCollectorName() {
        return COLLECTOR_NAME;
    }
}
