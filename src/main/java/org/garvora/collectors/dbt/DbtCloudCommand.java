/*
 * Picocli command that reads dbt Cloud options from the command line and turns them, with the
 * inherited catalog options and the retry options of the API mixin, into a
 * DbtCloudCollectorConfig. The inherited command flow creates the collector through makeCollector
 * and reads settings through getConfig; this class only supplies the two and a label.
 */
package org.garvora.collectors.dbt;

import java.util.ArrayList;
import java.util.List;

import lombok.Setter;

import org.garvora.collectors.ApiOptionsMixin;
import org.garvora.command.AbstractKosCollectorCommand;

import picocli.CommandLine;

/**
 * The name is the subcommand users type; the description is shown in help.
 */
@CommandLine.Command(name = "catalog-dbt-cloud", description = "Catalog a dbt Cloud project from the artifacts of a job run.")
public class DbtCloudCommand extends AbstractKosCollectorCommand<DbtCloudCollectorConfig, DbtCloudCollector> {

    @CommandLine.Option(names = "--dbt-cloud-host", description = "Specify the host of the dbt Cloud API, optionally with a scheme (default cloud.getdbt.com over HTTPS).")
    private String dbtCloudHost;

    /**
     * Required: picocli rejects the command line without it, so the key is never null in the
     * config.
     */
    @CommandLine.Option(names = "--dbt-cloud-api-key", required = true, description = "Specify the dbt Cloud API key or service token.")
    private String dbtCloudApiKey;

    /**
     * Not required, so the config may carry a null account.
     */
    @CommandLine.Option(names = "--account-id", description = "Specify the dbt Cloud account id.")
    private Integer account;

    @CommandLine.Option(names = "--project", description = "Specify the dbt Cloud project by id or name.")
    private String project;

    /**
     * Kept as a String; the config calls it environmentIdOrName, and resolving it is left to the
     * code that reads the config.
     */
    @CommandLine.Option(names = "--environment", description = "Specify the environment, by id or name, whose latest successful run is cataloged (default any).")
    private String environment;

    @CommandLine.Option(names = "--job", description = "Specify the job, by id or name, whose latest successful run is cataloged (default any).")
    private String job;

    /**
     * An Integer, so picocli rejects a non-numeric value before the command runs.
     */
    @CommandLine.Option(names = "--run-id", description = "Specify the run to catalog (default the latest successful run).")
    private Integer runIdentifier;

    /**
     * Replaced as a whole by the setter, which the KOS-to-DWCC option mapper calls.
     */
    @Setter
    @CommandLine.Option(names = "--api-http-header", description = "Specify an extra HTTP header for dbt Cloud API calls as NAME=VALUE; repeatable.")
    private List<String> apiHttpHeaders = new ArrayList<>();

    /**
     * The mixin supplies the retry count and delay read in getConfig.
     */
    @CommandLine.Mixin
    private ApiOptionsMixin apiOptionsMixin = new ApiOptionsMixin();

    /**
     * Each call makes a fresh collector with no arguments; its settings come from getConfig.
     */
    @Override
    protected DbtCloudCollector makeCollector() {
        return new DbtCloudCollector();
    }

    /**
     * Copies the inherited catalog options and every option above into the config; the option
     * named --environment lands in environmentIdOrName and --job in jobIdOrName.
     */
    @Override
    public DbtCloudCollectorConfig getConfig() {
        return DbtCloudCollectorConfig.builder()
                .context(getContext())
                .catalogName(getCatalogName())
                .iriBase(getIriBase())
                .baseCommandName(getClass().getName())
                .collectorMetadata(getCollectorMetadata())
                .dryRun(isDryRun())
                .maxRetries(apiOptionsMixin.getMaxRetries())
                .retryDelay(apiOptionsMixin.getRetryDelay())
                .dbtCloudHost(dbtCloudHost)
                .dbtCloudApiKey(dbtCloudApiKey)
                .account(account)
                .project(project)
                .environmentIdOrName(environment)
                .jobIdOrName(job)
                .runIdentifier(runIdentifier)
                .apiHttpHeaders(apiHttpHeaders)
                .build();
    }

    /**
     * Fixed label for this collector, returned for every run.
     */
    @Override
    public String getCollectorLabel() {
        return "dbt-cloud";
    }
}
