/*
 * Reads the report server connection options from the command line and, in getConfig, combines
 * them with the base command's shared settings into the config that call hands to the collector
 * from makeCollector. The retry settings come from the API options mixin rather than from fields
 * declared here. PBIRSCollectorCommand reuses all of this and swaps only the collector and the
 * label.
 */
package org.garvora.collectors.ssrs;

import org.garvora.collectors.ApiOptionsMixin;
import org.garvora.command.AbstractKosCollectorCommand;

import picocli.CommandLine;

/**
 * Builds an SSRSCollectorConfig from the options and runs the SSRS collector.
 */
@CommandLine.Command(name = "catalog-ssrs", description = "Catalog a SQL Server Reporting Services (SSRS) report server.")
public class SSRSCollectorCommand extends AbstractKosCollectorCommand<SSRSCollectorConfig, SSRSCollector> {

    /**
     * Passed to the config unchanged, so a trailing slash typed by the user is kept.
     */
    @CommandLine.Option(names = "--base-url", required = true, description = "Specify the base URL of the report server REST API, for example https://host/reports/api/v2.0.")
    private String baseUrl;

    @CommandLine.Option(names = "--username", required = true, description = "Specify the user to authenticate as, in the form DOMAIN\\user.")
    private String username;

    @CommandLine.Option(names = "--password", required = true, description = "Specify the password of the user.")
    private String password;

    /**
     * Boxed, so an omitted option stays null and reaches the config as null rather than as a
     * number.
     */
    @CommandLine.Option(names = "--pagination-limit", description = "Specify the number of items to request per page (default 200, at most 2000).")
    private Integer paginationLimit;

    /**
     * Initialized here, so getConfig always has a mixin instance to read retries and delay from.
     */
    @CommandLine.Mixin
    private ApiOptionsMixin apiOptionsMixin = new ApiOptionsMixin();

    @Override
    protected SSRSCollector makeCollector() {
        return new SSRSCollector();
    }

    @Override
    public SSRSCollectorConfig getConfig() {
        // A fresh config is built on every call. getClass().getName() gives the runtime class, so
        // a PBIRS run records PBIRSCollectorCommand.
        return SSRSCollectorConfig.builder()
                .context(getContext())
                .catalogName(getCatalogName())
                .iriBase(getIriBase())
                .baseCommandName(getClass().getName())
                .collectorMetadata(getCollectorMetadata())
                .dryRun(isDryRun())
                .maxRetries(apiOptionsMixin.getMaxRetries())
                .retryDelay(apiOptionsMixin.getRetryDelay())
                .baseUrl(baseUrl)
                .username(username)
                .password(password)
                .paginationLimit(paginationLimit)
                .build();
    }

    @Override
    public String getCollectorLabel() {
        return "SSRS";
    }
}
