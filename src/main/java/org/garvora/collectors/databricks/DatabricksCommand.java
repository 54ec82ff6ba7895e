/*
 * Picocli command catalog-databricks. It reads the HTTP path, token, workflow switch and API retry
 * options, and turns them into a DatabricksConfiguration builder for the schema-aware JDBC base
 * command, which also creates the collector with its connection factory.
 */
package org.garvora.collectors.databricks;

import org.garvora.collectors.ApiOptionsMixin;
import org.garvora.collectors.jdbc.AbstractSchemaAwareJdbcCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "catalog-databricks", description = "Catalog Databricks catalogs with their workspace, jobs and lineage.")
public class DatabricksCommand extends AbstractSchemaAwareJdbcCommand<DatabricksCollector> {

    @CommandLine.Option(names = "--http-path", required = true, description = "Specify the HTTP path of the SQL warehouse or cluster to connect to.")
    private String httpPath;

    /**
     * Not required, so it stays null when not given; the description offers --user and --password
     * instead.
     */
    @CommandLine.Option(names = "--token", description = "Specify a personal access token (use this OR --user and --password).")
    private String token;

    @CommandLine.Option(names = "--exclude-workflows", description = "Specify whether to skip harvesting of jobs and their runs.")
    private boolean excludeWorkflow;

    /**
     * Supplies --api-max-retries and --api-retry-delay, which newConfigBuilder copies into the
     * config.
     */
    @CommandLine.Mixin
    private ApiOptionsMixin apiOptionsMixin = new ApiOptionsMixin();

    @Override
    protected DatabricksCollector makeCollectorWithConnectionFactory() {
        return new DatabricksCollector(getConnectionFactory());
    }

    @Override
    protected DatabricksConfiguration.DatabricksConfigurationBuilder<?, ?> newConfigBuilder() {
        // The int retry delay widens to the config's long field, and -1 keeps its meaning of
        // doubling waits.
        return DatabricksConfiguration.builder()
                .httpPath(httpPath)
                .token(token)
                .excludeWorkflow(excludeWorkflow)
                .maxRetries(apiOptionsMixin.getMaxRetries())
                .retryDelay(apiOptionsMixin.getRetryDelay());
    }

    @Override
    public DatabricksConfiguration getConfig() {
        return (DatabricksConfiguration) super.getConfig();
    }
}
