/*
 * Fetches OAuth2 access tokens for two resources by posting the config's form to the tenant's v2.0
 * token endpoint. The static factory wraps the Power BI resource in a supplier that returns a
 * Bearer header, and getGraphAuthenticationToken returns the raw Graph token. Both go through
 * getToken, which logs any failure and returns null instead of throwing.
 */
package org.garvora.collectors.powerbi.api;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.function.Supplier;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.KosCollectorsTerms;
import org.garvora.collectors.AbstractApi;
import org.garvora.collectors.powerbi.PowerBiCollectorConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets OAuth2 tokens from the Azure AD (Microsoft identity platform v2.0) token endpoint for the
 * Power BI API and for Microsoft Graph. The login host can be set with the JVM system property
 * powerbi.login.url.
 */
public class PowerBIAuthenticationApi extends AbstractApi {

    private static final Logger log = LoggerFactory.getLogger(PowerBIAuthenticationApi.class);
    public static final String LOGIN_URL_PROPERTY = "powerbi.login.url";
    private static final String GRAPH_RESOURCE = "https://graph.microsoft.com";

    private final String powerbiApiResourceUrlBase;
    /**
     * Read once at construction; the token endpoint path is built on it for each request.
     */
    private final String loginUrl = System.getProperty(LOGIN_URL_PROPERTY, "https://login.microsoftonline.com");

    public PowerBIAuthenticationApi(String powerbiApiResourceUrlBase, int maxRetries, long retryDelay,
                                    KosCollectorLogMessageHandler logMessageHandler) {
        super(DEFAULT_BASIC_CLIENT, DEFAULT_HEALTH_CHECK_ERROR_HANDLER, maxRetries, retryDelay, logMessageHandler);
        this.powerbiApiResourceUrlBase = powerbiApiResourceUrlBase;
    }

    /**
     * Supplies "Bearer token" for the Power BI API, or null when no token could be had.
     */
    public static Supplier<String> getDefaultAuthenticationTokenSupplierFor(PowerBIAuthenticationApi api,
                                                                            PowerBiCollectorConfig config) {
        // Each call of the supplier requests a new token, for the resource formed by appending
        // /powerbi/api to the base passed to the constructor; nothing is cached here.
        return () -> {
            String token = api.getToken(config, api.powerbiApiResourceUrlBase + "/powerbi/api");
            return token != null ? createBearerAuthHeader(token) : null;
        };
    }

    /**
     * The raw access token for Microsoft Graph, or null.
     */
    public String getGraphAuthenticationToken(PowerBiCollectorConfig config) {
        return getToken(config, GRAPH_RESOURCE);
    }

    private String getToken(PowerBiCollectorConfig config, String resource) {
        // Without a tenant id the organizations segment is used, so the URL becomes
        // loginUrl/organizations/oauth2/v2.0/token.
        String tenant = config.getTenantId() != null ? config.getTenantId() : "organizations";
        try {
            Response response = client.target(loginUrl + "/" + tenant + "/oauth2/v2.0/token")
                    .request(MediaType.APPLICATION_JSON).post(Entity.form(config.getFormFromResource(resource)));
            JsonNode body = response.readEntity(JsonNode.class);
            // Success needs a status below 300 and a non-null access_token field; any other reply
            // falls through to the authentication error below.
            if (response.getStatus() < 300 && body != null && body.hasNonNull("access_token")) {
                return body.get("access_token").asText();
            }
            // The message quotes error_description when the body has it, else the whole body,
            // which may itself be null.
            log.error(logMessageHandler.handleErrorMessage(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Authentication,
                    "Unable to get an access token for " + resource + " from Azure AD (HTTP " + response.getStatus() + "): "
                            + (body != null && body.has("error_description") ? body.get("error_description").asText() : body),
                    "Verify the client id and secret given with --azure-clientid and --azure-secret, the tenant id, "
                            + "and the user name and password if given, and try again.", null));
        } catch (Exception e) {
            // Any exception, whether from sending the request or reading the body, is logged as a
            // connection problem. Both failure paths end in the null return.
            log.error(logMessageHandler.handleErrorMessage(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Connection,
                    "Unable to reach Azure AD at " + loginUrl + " to get an access token: " + e.getMessage(),
                    "Check the network connection and try again.", e), e);
        }
        return null;
    }
}
