/*
 * Picocli options for the catalog API host and token, resolved when read: an explicit option wins,
 * then the environment variable, and for the host only, a built-in local default.
 */
package world.data.catalog.cli;

import lombok.Data;

import org.apache.commons.lang3.ObjectUtils;
import org.garvora.annotations.KosCliMixin;

import picocli.CommandLine.Option;

/**
 * The catalog API to upload to. Each option falls back to an environment variable.
 */
@KosCliMixin
@Data
public class ApiOptionsMixin {

    static final String API_HOST_ENVIRONMENT_VARIABLE = "DW_API_HOST";
    static final String API_TOKEN_ENVIRONMENT_VARIABLE = "DW_AUTH_TOKEN";
    static final String DEFAULT_API_HOST = "http://localhost:8089/v0";

    @Option(names = "--api-host",
            description = "The base URL of the catalog API used for uploads (default: the environment variable DW_API_HOST, else " + DEFAULT_API_HOST + ").")
    private String apiHost;

    @Option(names = "--api-token",
            description = "The catalog API token used for uploads (default: the environment variable DW_AUTH_TOKEN).")
    private String apiToken;

    public String getApiHostWithEnvironment() {
        // firstNonNull takes the first non-null value, so even an empty --api-host value wins over
        // the environment.
        return ObjectUtils.firstNonNull(apiHost, System.getenv(API_HOST_ENVIRONMENT_VARIABLE), DEFAULT_API_HOST);
    }

    public String getApiTokenWithEnvironment() {
        // There is no built-in default: with neither the option nor the variable set, this returns
        // null.
        return apiToken != null ? apiToken : System.getenv(API_TOKEN_ENVIRONMENT_VARIABLE);
    }
}
