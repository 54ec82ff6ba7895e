/*
 * Wraps REST calls for collectors. getObject sends a JSON GET with an Authorization header and
 * retries on 401, 403, 429 and 5xx with fixed or doubling waits; on a final failure it reports the
 * error through the log message handler and returns null. Subclasses decide how headers are
 * obtained (getAuthorizationHeader) and may inspect each raw response (processRawResponse).
 * ApiHealthCheck runs named probe requests, and runHealthCheck hands the results to a consumer
 * that can stop the run by throwing.
 */
package org.garvora.collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.garvora.CollectorException;
import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageTypeEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to wrap calls to a REST API using a JAX-RS client. GETs are retried on
 * authorization errors, server errors and 429 responses.
 */
public abstract class AbstractApi {

    private static final Logger log = LoggerFactory.getLogger(AbstractApi.class);

    /**
     * Jackson JSON support is registered by Jersey itself; the JVM's default SSL settings apply.
     */
    public static final Client DEFAULT_BASIC_CLIENT = ClientBuilder.newClient();

    /**
     * Throws CollectorException for the first stored health check response with status 300 or
     * above.
     */
    public static final Consumer<ApiHealthCheck> DEFAULT_HEALTH_CHECK_ERROR_HANDLER = healthChecks -> {
        // responses is a HashMap, so when several checks fail, which status gets reported is not
        // fixed; checks whose supplier returned null were never stored and cannot fail here.
        for (var response : healthChecks.responses.values()) {
            if (response.getStatus() >= 300) {
                throw new CollectorException("API health check failed the APIs may not be available at the moment, " +
                        "unable to continue. Please try again later. HTTP error code " + response.getStatus());
            }
        }
    };

    protected final Client client;

    protected final KosCollectorLogMessageHandler logMessageHandler;

    private final Consumer<ApiHealthCheck> healthCheckConsumer;

    /**
     * Counts retries after the first request, so 3 allows up to 4 requests and 0 allows exactly
     * one.
     */
    private final int maxRetries;

    /**
     * Seconds between retries; -1 means increasing waits starting at 2 seconds.
     */
    private final long retryDelay;

    protected AbstractApi(Client client, Consumer<ApiHealthCheck> healthCheckConsumer, int maxRetries, long retryDelay,
                          KosCollectorLogMessageHandler logMessageHandler) {
        this.client = client;
        this.healthCheckConsumer = healthCheckConsumer;
        this.maxRetries = maxRetries;
        this.retryDelay = retryDelay;
        this.logMessageHandler = logMessageHandler;
    }

    public static String createBearerAuthHeader(String token) {
        return "Bearer " + token;
    }

    /**
     * GETs the url as JSON and reads it as the given type. Returns null, after a warning, when the
     * last try still fails; throws CollectorException when no authorization header can be had.
     */
    protected <T> T getObject(Supplier<String> authHeaderSupplier, String url, Class<T> type) {
        return getObject(authHeaderSupplier, url, type, Map.of());
    }

    /**
     * As above, with extra request headers.
     */
    protected <T> T getObject(Supplier<String> authHeaderSupplier, String url, Class<T> type, Map<String, String> headers) {
        // False on the first pass, so a subclass may reuse a stored header; after each failure it
        // is set again from that response's status.
        boolean renewAuthorization = false;
        // The loop has no bound of its own: it ends only by returning an entity, by returning null
        // after reporting, or by throwing.
        for (int attempt = 0; ; attempt++) {
            String authHeader = getAuthorizationHeader(authHeaderSupplier, renewAuthorization);
            if (authHeader == null) {
                throw new CollectorException("Not authenticated to the API, unable to fetch " + url + ". See prior log messages for details.");
            }
            var request = client.target(url).request(MediaType.APPLICATION_JSON).header(HttpHeaders.AUTHORIZATION, authHeader);
            headers.forEach(request::header);
            // The hook sees every response, including those that are retried.
            Response response = processRawResponse(request.get());
            int status = response.getStatus();
            if (status < 300) {
                return response.readEntity(type);
            }
            // Only 401 and 403 ask for a fresh header on the next attempt; other retryable
            // statuses reuse the current one.
            renewAuthorization = status == 401 || status == 403;
            // Gives up when the retries are spent or the status is not retryable. A 404 on the
            // first try is reported at once, while a 503 that persists with maxRetries 3 is
            // reported after the fourth request.
            if (attempt >= maxRetries || !(renewAuthorization || status == 429 || status >= 500)) {
                checkAndReportResponseError(response, "Error fetching " + url + ". HTTP status: " + status, true);
                return null;
            }
            // The unread response is closed so that its connection is freed before the next
            // request.
            response.close();
            // With -1 the wait doubles from 2 seconds: attempt 0 waits 2, attempt 1 waits 4,
            // attempt 2 waits 8. Any other value is used unchanged.
            long delay = retryDelay == -1 ? 2L << attempt : retryDelay;
            log.info("HTTP status {} from {}, retrying in {} seconds", status, url, delay);
            try {
                Thread.sleep(delay * 1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving, so callers further up the stack can
                // still see it.
                Thread.currentThread().interrupt();
                throw new CollectorException("Interrupted while waiting to retry " + url, e);
            }
        }
    }

    /**
     * The Authorization header for the next request; renew is true after an authorization error.
     */
    protected String getAuthorizationHeader(Supplier<String> authHeaderSupplier, boolean renew) {
        // Ignores renew and calls the supplier every time; AbstractOauthApi overrides this to
        // cache the header.
        return authHeaderSupplier.get();
    }

    /**
     * Called with every raw response before it is checked.
     */
    protected Response processRawResponse(Response response) {
        // Returns the response unchanged unless overridden; getObject carries on with whatever is
        // returned.
        return response;
    }

    /**
     * Returns true only for statuses below 300. Otherwise it reports the warning, with the
     * response body appended when includeBody is set, and returns false.
     */
    protected final boolean checkAndReportResponseError(Response response, String warnMessage, boolean includeBody) {
        int status = response.getStatus();
        if (status < 300) {
            return true;
        }
        String message = warnMessage;
        if (includeBody) {
            try {
                // Reading the body consumes the entity; any failure here leaves the message
                // without the body.
                String body = response.readEntity(String.class);
                try {
                    // A JSON body is printed again with indentation; other text passes through as
                    // it was read.
                    body = new ObjectMapper().readTree(body).toPrettyString();
                } catch (Exception e) {
                    // not JSON, the raw text is kept
                }
                if (body != null && !body.isEmpty()) {
                    message += ". Detailed information from the API about this error: " + body;
                }
            } catch (Exception e) {
                // no body to add
            }
        }
        // Maps the status to a message type: 429 and 5xx become Connection, 401 Authentication,
        // 403 Permissions, and anything else, such as 404, Other.
        var type = CollectorExecutionMessageTypeEnum.Other;
        if (status >= 500 || status == 429) {
            type = CollectorExecutionMessageTypeEnum.Connection;
        } else if (status == 401) {
            type = CollectorExecutionMessageTypeEnum.Authentication;
        } else if (status == 403) {
            type = CollectorExecutionMessageTypeEnum.Permissions;
        }
        // What gets logged is the handler's return value.
        log.warn(logMessageHandler.handleWarningMessage(type, message));
        return false;
    }

    /**
     * Does nothing for null. Otherwise it runs every check and then hands the results to the
     * consumer, which may throw.
     */
    public final void runHealthCheck(ApiHealthCheck healthCheck) {
        if (healthCheck != null) {
            log.info(logMessageHandler.handleInfoMessage("Running health checks on APIs to ensure they are available"));
            healthCheck.runHealthChecks();
            healthCheckConsumer.accept(healthCheck);
        }
    }

    /**
     * Runs named response suppliers and keeps each non-null response under its key.
     */
    public static class ApiHealthCheck {
        /**
         * Maps names to suppliers that each send one probe request; a supplier may return null.
         */
        private final Map<String, Supplier<Response>> healthChecks;
        /**
         * Filled by runHealthChecks. Running again overwrites the keys that answer but keeps the
         * old responses of suppliers that now return null.
         */
        private final Map<String, Response> responses = new HashMap<>();

        public ApiHealthCheck(Map<String, Supplier<Response>> healthChecks) {
            this.healthChecks = healthChecks;
        }

        public void runHealthChecks() {
            healthChecks.forEach((key, healthCheck) -> {
                var response = healthCheck.get();
                if (response != null) {
                    responses.put(key, response);
                }
            });
        }

        /**
         * Null when that check was never run or its supplier returned null.
         */
        public Response getResponseForHealthCheck(String key) {
            return responses.get(key);
        }
    }
}
