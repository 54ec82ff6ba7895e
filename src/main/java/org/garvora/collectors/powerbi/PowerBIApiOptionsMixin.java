/*
 * Declares the picocli options that tune retries of Power BI API calls: how many retries, the
 * delay between them, and whether throttled (429) responses get the long wait. The values are only
 * stored here and exposed through getters.
 */
package org.garvora.collectors.powerbi;

import picocli.CommandLine;

public class PowerBIApiOptionsMixin {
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
    @CommandLine.Option(
            names = {"--disable-max-requests-wait"},
            description = "If an error occurs that the maximum number of requests has been made to an API (error code 429, due to throttling), disable waiting up to an hour for the API to return successfully. " +
                    "The default if not disabled is to retry every 5 minutes for up to an hour. " +
                    "If this is disabled, the collector will use the max retries and retry delay as specified by --api-max-retries and --api-retry-delay.")
    protected boolean disableMaxRequestsWait = false;
    public boolean isDisableMaxRequestsWait() {
        return disableMaxRequestsWait;
    }
}
