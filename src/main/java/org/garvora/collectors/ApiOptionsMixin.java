/*
 * Picocli mixin that adds --api-max-retries and --api-retry-delay to a command; commands copy the
 * values into their config, as DatabricksCommand does.
 */
package org.garvora.collectors;

import picocli.CommandLine;

/**
 * Retry options for collectors that call a REST API.
 */
public class ApiOptionsMixin {
    @CommandLine.Option(
            names = {"--api-max-retries"},
            description = "Specify the amount of times to retry an API call which has failed with an authorization or server error. The default value is 3.")
    protected int maxRetries = 3;
    public int getMaxRetries() {
        return maxRetries;
    }
    @CommandLine.Option(
            names = {"--api-retry-delay"},
            description = "Specify the amount of time in seconds to wait between retries of an API call which has failed with an authorization or server error. The default is to try increasing intervals starting at 2 seconds.")
    protected int retryDelay = -1;
    public int getRetryDelay() {
        return retryDelay;
    }
}
