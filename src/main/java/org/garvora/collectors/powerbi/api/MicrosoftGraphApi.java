/*
 * Reads the signed-in organization from Microsoft Graph to learn the tenant id, using the same
 * OAuth request machinery as the Power BI client. The health check is built only when a token can
 * be had.
 */
package org.garvora.collectors.powerbi.api;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.function.Supplier;

import javax.ws.rs.core.HttpHeaders;

import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.collectors.AbstractOauthApi;

/**
 * Microsoft Graph, used only to look up the tenant id. The host can be set with the JVM system
 * property powerbi.graph.url.
 */
public class MicrosoftGraphApi extends AbstractOauthApi {

    public static final String GRAPH_URL_PROPERTY = "powerbi.graph.url";

    /**
     * Set once at construction: the system property replaces the Graph host, and
     * /v1.0/organization is always appended.
     */
    private final String organizationUrl = System.getProperty(GRAPH_URL_PROPERTY, "https://graph.microsoft.com") + "/v1.0/organization";
    private final Supplier<String> authenticationTokenSupplier;

    public MicrosoftGraphApi(Supplier<String> authenticationTokenSupplier, int maxRetries, long retryDelay,
                             KosCollectorLogMessageHandler logMessageHandler) {
        super(DEFAULT_BASIC_CLIENT, DEFAULT_HEALTH_CHECK_ERROR_HANDLER, maxRetries, retryDelay, logMessageHandler);
        this.authenticationTokenSupplier = authenticationTokenSupplier;
    }

    @Override
    protected Supplier<String> getAuthenticationTokenSupplier() {
        return authenticationTokenSupplier;
    }

    /**
     * Null without a token; the check then adds nothing.
     */
    public ApiHealthCheck getApiHealthCheck() {
        // getAuthenticationToken is called once here to decide whether to build the check, and
        // again inside the lambda on every check run.
        return getAuthenticationToken() == null ? null : new ApiHealthCheck(Map.of("organization",
                () -> client.target(organizationUrl).request().header(HttpHeaders.AUTHORIZATION, getAuthenticationToken()).get()));
    }

    /**
     * The id of the signed-in organization, or null.
     */
    public String getTenantId() {
        JsonNode organization = getObject(authenticationTokenSupplier, organizationUrl, JsonNode.class);
        // Takes the id of the first element of the value array; for example,
        // {"value":[{"id":"T"}]} gives T. An empty array or a missing id gives null.
        return organization != null && organization.path("value").has(0) ? organization.path("value").get(0).path("id").asText(null) : null;
    }
}
