/*
 * Picocli mixin that, when --upload is set, checks the target dataset before collection,
 * optionally captures the run's log in an in-memory appender, and after collection uploads the
 * catalog model through CatalogApi; getCatalogFile downloads an existing catalog the same way.
 * Site, API and collect options are read from sibling mixins on the parent collector command,
 * which validateCommandSpec must load before any other method uses them. The CatalogApi is built
 * lazily from the API token and cached in dwApi. Upload and download resolve the destination
 * alike: an "account/dataset" location splits into owner and dataset, a bare id is paired with
 * --agent, and no location calls the agent-only API variant.
 */
package world.data.catalog.cli;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;

import com.google.common.annotations.VisibleForTesting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.jena.rdf.model.Model;
import org.garvora.annotations.KosCliMixin;
import org.garvora.annotations.KosCliMixinOperation;
import org.garvora.annotations.KosCliMixinOperation.CollectionPhase;
import org.garvora.command.KosCollectorCommand;

import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Spec;

import world.data.catalog.api.CatalogApi;
import world.data.catalog.api.CatalogApiException;
import world.data.catalog.util.LogUtil;

@KosCliMixin
@Slf4j
public final @Data class CatalogPersistenceMixin {

    // Matches an upload location of the form "account/dataset"
    private static final Pattern QUALIFIED_DATASET_PATTERN = Pattern.compile("^([^/]+)/([^/]+)$");

    /**
     * Gates both lifecycle hooks; when false, neither the pre-collection check nor the
     * post-collection upload does anything.
     */
    @Option(names = { "--upload", "-U" },  description = "Whether to upload the generated catalog to the organization account's catalogs dataset "
            + "or to another location specified with --upload-location (requires --api-token)")
    private boolean              upload;

    /**
     * When set, no appender is created, so the upload receives a null log appender.
     */
    @Option(names = { "--no-log-upload", "-L" },  description = "Do not upload the log of the dwcc run to the organization account's catalogs dataset or "
            + "to another location specified with --upload-location (ignored if --upload not specified)")
    private boolean              noLogUpload;

    /**
     * Matched against QUALIFIED_DATASET_PATTERN: "8bank/ddw-sandbox" gives owner "8bank" and
     * dataset "ddw-sandbox", while "ddw-sandbox" does not match and is combined with the --agent
     * value instead.
     */
    @Option(names = "--upload-location", description =
            "Specify the dataset ID where you want to upload the catalog. "
            + "This can either be the id of the dataset, or in the format [account/dataset id] to "
            + "upload the catalog to a dataset in another account. The dataset ID can be found "
            + "in the dataset URL from your browser's address bar. For instance, in the URL: "
            + "https://data.world/8bank/ddw-sandbox, the dataset ID is either ddw-sandbox or "
            + "8bank/ddw-sandbox."
    )
    private String               uploadLocation;

    /**
     * These three stay null until validateCommandSpec succeeds and copies them from the parent
     * command's mixins.
     */
    private ApiOptionsMixin      apiOpts;
    private SiteOptionsMixin     siteOpts;
    private CollectOptionsMixin  collectOpts;
    /**
     * Can be injected through the setter; otherwise created on first use, and it stays null when
     * no API token is available.
     */
    @VisibleForTesting
    private @Setter CatalogApi   dwApi;
    /**
     * Injected by picocli; its parent spec is the collector command whose mixins and user object
     * supply everything else.
     */
    private @Setter @Spec CommandSpec commandSpec;
    /**
     * Set during the pre-collection hook and handed to the upload; no getter is generated for it.
     */
    private @Setter @Getter(AccessLevel.NONE) OutputStreamAppender<ILoggingEvent> appender;

    @KosCliMixinOperation(executeAt = CollectionPhase.PRE_COLLECTION, priority = 2)
    public void executeMixinOption() {
        if (this.upload && this.validateCommandSpec()) {
            // Only logs a warning on failure, so collection still proceeds even if the dataset is
            // unavailable.
            this.validateDatasetExists();

            // Cleared first so that a run with --no-log-upload passes null rather than an appender
            // left from an earlier call.
            this.appender = null;
            if (!this.noLogUpload) {
                this.appender = LogUtil.createOutputStreamAppender(this.getClass().getName() + "::UploadLogAppender");
            }
        }
    }

    @KosCliMixinOperation(executeAt = CollectionPhase.POST_COLLECTION)
    public void uploadCatalog() {
        // Passing null makes the upload fall back to the collector command's own catalog model.
        this.uploadCatalog(null);
    }

    public void uploadCatalog(Model catalogModel) {
        if (this.upload && this.validateCommandSpec()) {
            if (this.dwApi == null) {
                this.dwApi = this.createCatalogApi();
            }

            // validateCommandSpec has already confirmed the parent's user object is a
            // KosCollectorCommand, so this cast matches the checked type.
            KosCollectorCommand<?> command = (KosCollectorCommand<?>) this.commandSpec
                    .parent().userObject();
            // The file name combines the collector label, catalog name and the --output-name value
            // from the collect options.
            String outputFileName = CollectorOptionUtil.getOutputFileName(
                    command.getCollectorLabel(), command.getCatalogName(), this.collectOpts.getOutputName());

            this.uploadCatalog(catalogModel == null ? command.getCatalogModel() : catalogModel,
                    outputFileName, this.appender);
        }
    }

    /**
     * Relies on validateCommandSpec having run, because createCatalogApi reads apiOpts and this
     * method reads siteOpts; any exception from the availability check is reduced to a warning.
     */
    public void validateDatasetExists() {
        if (this.dwApi == null) {
            this.dwApi = this.createCatalogApi();
        }

        String uploadLocation = this.getUploadLocation();
        String agent = this.siteOpts.getAgent();

        try {
            this.dwApi.validateDatasetAvailability(agent, uploadLocation);
        } catch (final Exception e) {
            log.warn("The catalog will not be uploaded in the end of catalog harvesting! Reason: " + e.getMessage());
        }
    }

    /**
     * Returns null when the command spec is invalid, no token is set, or no agent is available for
     * an unqualified location; API failures are logged and rethrown.
     */
    public Model getCatalogFile() {
        Model ret = null;

        if (this.validateCommandSpec()) {
            if (this.dwApi == null) {
                this.dwApi = this.createCatalogApi();
            }

            String uploadLocation = this.getUploadLocation();
            String agent = this.siteOpts.getAgent();

            KosCollectorCommand<?> command = (KosCollectorCommand<?>) this.commandSpec
                    .parent().userObject();
            String outputFileName = CollectorOptionUtil.getOutputFileName(
                    command.getCollectorLabel(), command.getCatalogName(), this.collectOpts.getOutputName());

            try {
                if (this.dwApi == null) {
                    // No API token; createCatalogApi has already logged the reason and null is returned.
                } else if (uploadLocation != null) {
                    // A qualified location supplies its own owner, so the agent is not needed on
                    // this branch.
                    Matcher qualifiedDatasetMatcher = QUALIFIED_DATASET_PATTERN.matcher(uploadLocation);
                    if (qualifiedDatasetMatcher.matches()) {
                        ret = this.dwApi.getCatalogFile(qualifiedDatasetMatcher.group(1), qualifiedDatasetMatcher.group(2),
                            outputFileName);
                    } else {
                        if (agent == null) {
                            log.error("Downloading an existing catalog file requires that you specify the data.world organization with --agent");
                        } else {
                            ret = this.dwApi.getCatalogFile(agent, uploadLocation, outputFileName);
                        }
                    }
                } else if (agent == null) {
                    log.error("Downloading an existing catalog file requires that you specify the data.world organization with --agent");
                } else {
                    // No location given: the download is addressed by agent and file name alone.
                    ret = this.dwApi.getCatalogFile(agent, outputFileName);
                }
            } catch (CatalogApiException e) {
                log.error("dwcc was unable to download the catalog file from data.world via the API at " + dwApi.getApiBase());
                log.error(e.getMessage());
                log.error("A detailed stack trace has been written to the log file. Contact data.world support for further assistance.");
                // Rethrown after logging so the caller sees the failure rather than a null model.
                throw e;
            }
        }

        return ret;
    }

    /**
     * Reports validity and, as a side effect, fills siteOpts, apiOpts and collectOpts; callers use
     * those fields only after this returns true.
     */
    private boolean validateCommandSpec() {
        boolean valid = true;

        if (this.commandSpec == null) {
            log.error("The upload option is missing command information required to retrieve the options for upload.");
            valid = false;

        } else if (this.commandSpec.parent() == null || !(this.commandSpec.parent().userObject() instanceof KosCollectorCommand)) {
            log.error("The upload option requires information from the parent collector command, which is missing.");
            valid = false;

        } else {
            // Mixins are looked up by fully qualified class name, so they must be registered on
            // the parent under those names.
            CommandSpec siteOptsSpec = this.commandSpec.parent().mixins().get(SiteOptionsMixin.class.getName());
            CommandSpec apiOptsSpec = this.commandSpec.parent().mixins().get(ApiOptionsMixin.class.getName());
            CommandSpec collectOptsSpec = this.commandSpec.parent().mixins().get(CollectOptionsMixin.class.getName());

            // All three mixins must be present and of the expected type; if any one is missing,
            // none of the fields is assigned.
            if (siteOptsSpec == null || !(siteOptsSpec.userObject() instanceof SiteOptionsMixin) ||
                    apiOptsSpec == null || !(apiOptsSpec.userObject() instanceof ApiOptionsMixin) ||
                    collectOptsSpec == null || !(collectOptsSpec.userObject() instanceof CollectOptionsMixin)) {
                log.error("There was a problem retrieving the command line options for the upload command.");
                valid = false;
            } else {
                this.siteOpts = (SiteOptionsMixin) siteOptsSpec.userObject();
                this.apiOpts = (ApiOptionsMixin) apiOptsSpec.userObject();
                this.collectOpts = (CollectOptionsMixin) collectOptsSpec.userObject();
            }
        }

        return valid;
    }

    /**
     * Does nothing when dwApi is null, for example when no token was supplied; siteOpts must
     * already be set by validateCommandSpec.
     */
    public void uploadCatalog(Model model, String outputFileName, OutputStreamAppender<ILoggingEvent> inMemoryLogAppender) {
        if (this.dwApi != null) {
            String uploadLocation = this.getUploadLocation();
            String agent = this.siteOpts.getAgent();
            String site = this.siteOpts.getSite();

            try {
                if (uploadLocation != null) {
                    Matcher qualifiedDatasetMatcher = QUALIFIED_DATASET_PATTERN.matcher(uploadLocation);
                    if (qualifiedDatasetMatcher.matches()) {
                        // The account from the location replaces the agent as owner, while the
                        // site still comes from the site options.
                        this.dwApi.uploadCatalog(qualifiedDatasetMatcher.group(1), site, qualifiedDatasetMatcher.group(2),
                            model, outputFileName, inMemoryLogAppender);
                    } else {
                        if (agent == null) {
                            log.error("Upload of a catalog requires that you specify the data.world organization with --agent");
                        } else {
                            this.dwApi.uploadCatalog(agent, site, uploadLocation, model, outputFileName, inMemoryLogAppender);
                        }
                    }

                } else if (agent == null) {
                    log.error("Upload of a catalog requires that you specify the data.world organization with --agent");
                } else {
                    // Without a location, the upload uses the agent-only API variant with no
                    // dataset id.
                    this.dwApi.uploadCatalog(agent, site, model, outputFileName, inMemoryLogAppender);
                }
            } catch (CatalogApiException e) {
                // The exception is logged with its stack trace and then rethrown, so a failed
                // upload propagates out of the post-collection hook.
                log.error("dwcc was unable to upload the catalog to data.world via the API at " + dwApi.getApiBase() + " with error: " + e.getMessage(), e);
                log.error("A detailed stack trace has been written to the log file. Contact data.world support for further assistance.");
                throw e;
            }
        }
    }

    // PRIVATE METHODS

    private CatalogApi createCatalogApi() {
        // Stays null when no token is found; every caller checks dwApi for null before using it.
        CatalogApi ret = null;

        String apiHost = this.apiOpts.getApiHostWithEnvironment();
        String apiToken = this.apiOpts.getApiTokenWithEnvironment();

        if (apiToken == null) {
            log.error("Upload of a catalog requires that you provide a data.world API token via --api-token or an environment variable DW_AUTH_TOKEN");
        } else {
            ret = new CatalogApi(apiHost, apiToken);
        }

        return ret;
    }

}
