/*
 * Base for REST clients that send GET requests through a shared Apache CloseableHttpClient and
 * report problems through an EventReporter instead of throwing. Requests go from
 * getResponseFromGet to handleResponse, which reads the body only for status codes below 300.
 * checkAndReportResponseError classifies failing codes and builds the warning, and getObject can
 * turn the body into a typed object with JsonUtil. IO, parse and HTTP failures all end in a
 * warning event or silence, and a null result. A separate health-check path runs named response
 * suppliers, stores their results and passes them to a consumer; the default consumer throws
 * CollectorException on a failing one.
 */
package org.garvora.collectors.ssrs.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.garvora.CollectorException;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageLevelEnum;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageTypeEnum;
import org.garvora.events.EventReporter;
import org.garvora.events.KosCollectorEvent;
import org.garvora.util.JsonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to wrap calls to a REST API using an Apache HTTP Client
 */
public class AbstractHttpClientApi {

    private static final Logger log = LoggerFactory.getLogger(AbstractHttpClientApi.class);

    public static final String BASIC_API_HEALTH_KEY = "primary";

    public static final int DEFAULT_MAX_RETRIES = 3;

    public static final int DEFAULT_RETRY_DELAY_SECONDS = -1;

    public static final EventReporter DEFAULT_EVENT_REPORTER = EventReporter.NULL_REPORTER;

    /**
     * Default consumer for runHealthCheck. It walks the stored responses and throws on the first
     * code of 300 or more, so one failing check stops the collection. The responses sit in a
     * HashMap, so when several checks fail, which one is named is not fixed. A null reason phrase
     * becomes an empty string in the message.
     */
    public final static Consumer<ApiHealthCheck> DEFAULT_HEALTH_CHECK_ERROR_HANDLER = healthChecks -> {
        for(var response : healthChecks.responses.values()) {
            if(response != null) {
                if(httpErrorStatus(response)) {
                    throw new CollectorException("API health check failed the APIs may not be available at the moment, " +
                            "unable to continue. Please try again later. " + (response.getReasonPhrase() != null ? response.getReasonPhrase() : "")
                            + ". HTTP error code " + response.getCode());
                }
            }
        }
    };

    protected final EventReporter eventReporter;

    protected final CloseableHttpClient httpClient;

    protected final Consumer<ApiHealthCheck> healthCheckConsumer;

    /**
     * Initializes a new instance of the AbstractHttpClientApi
     *
     * @param httpClient the http client instance
     */
    protected AbstractHttpClientApi(CloseableHttpClient httpClient, EventReporter eventReporter) {
        this(httpClient, eventReporter, DEFAULT_HEALTH_CHECK_ERROR_HANDLER);
    }

    /**
     * Initializes a new instance of the AbstractHttpClientApi
     *
     * @param httpClient the http client instance
     */
    protected AbstractHttpClientApi(CloseableHttpClient httpClient,
                                    EventReporter eventReporter,
                                    Consumer<ApiHealthCheck> healthCheckConsumer) {
        this.httpClient = httpClient;
        this.eventReporter = eventReporter;
        this.healthCheckConsumer = healthCheckConsumer;
    }

    /**
     * A null body from the request, caused by an IO failure or an error status, is returned as
     * null without parsing. A parse failure also yields null.
     */
    protected <T> T getObject(String url, final Class<T> responseClass) {
        String response = getResponseFromGet(url);
        return response == null ? null : readValue(response, responseClass);
    }

    /**
     * Raw body text, or null on any failure.
     */
    protected String getObject(String url) {
        return getResponseFromGet(url);
    }

    /**
     * On IOException a warning is reported and null is returned, and ApiHealthCheck then stores no
     * entry for that key.
     */
    protected CloseableHttpResponse getObjectResponse(String url) {
        var httpGet = new HttpGet(url);
        try (final CloseableHttpResponse response = this.httpClient.execute(httpGet)) {
            return response;
        } catch(IOException exception) {
            String message = "An error occurred while fetching from " + url;
            eventReporter.reportEvent(KosCollectorEvent.builder()
                    .level(CollectorExecutionMessageLevelEnum.Warning)
                    .message(message)
                    .throwable(exception)
                    .build());
            return null;
        }
    }

    /**
     * Shared GET path for both getObject overloads. The try block closes the response after
     * handleResponse has read its body.
     */
    private String getResponseFromGet(String url) {
        var httpGet = new HttpGet(url);
        try(final CloseableHttpResponse response = this.httpClient.execute(httpGet)) {
            return handleResponse(response);
        } catch(IOException exception) {
            String message = "An error occurred while fetching from " + url;
            eventReporter.reportEvent(KosCollectorEvent.builder()
                    .level(CollectorExecutionMessageLevelEnum.Warning)
                    .message(message)
                    .throwable(exception)
                    .build());
            return null;
        }

    }

    /**
     * A String target skips JSON parsing, which is why the unchecked cast holds. Any other class
     * is parsed by JsonUtil, and a JsonProcessingException leaves the result null after a warning.
     */
    private <T> T readValue(String responseString, Class<T> responseClass) {
        T ret = null;
        try {
            if(String.class.equals(responseClass)) {
                ret = (T)responseString;
            } else {
                ret = JsonUtil.parseJsonObject(responseString, responseClass);
            }
        } catch (JsonProcessingException exception) {
            String message = "An error occurred while parsing the response.";
            eventReporter.reportEvent(KosCollectorEvent.builder()
                    .level(CollectorExecutionMessageLevelEnum.Warning)
                    .message(message)
                    .throwable(exception)
                    .build());
        }
        return ret;
    }

    final String handleResponse(CloseableHttpResponse response) {
        // The provider always returns null, so an error status yields null silently, with no
        // warning event and no debug log.
        return handleResponseWithWarning(response, r -> null);
    }

    /**
     * Reads the response body as a string, reporting a warning if the response indicates an error.
     *
     * @param response HttpResponse to read
     * @return the response body, or null if the response indicates an error or could not be read
     */
    final String handleResponseWithWarning(CloseableHttpResponse response,
                                           Function<CloseableHttpResponse, String> warningMessageProvider) {
        String ret = null;
        try {
            // The provider is called for every response before the status is checked, successful
            // or not, so it must cope with successful responses too.
            if (checkAndReportResponseError(response, warningMessageProvider.apply(response), true)) {
                HttpEntity entity = response.getEntity();
                ret = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                // Consuming after toString makes sure the entity content is fully read and
                // released.
                EntityUtils.consume(entity);
            }
        } catch(IOException | ParseException e) {
            String message = "An error occurred while processing the response from the API.";
            eventReporter.reportEvent(KosCollectorEvent.builder()
                    .level(CollectorExecutionMessageLevelEnum.Warning)
                    .message(message)
                    .throwable(e)
                    .build());
            log.debug(message, e);
        }
        return ret;
    }

    /**
     * Returns true when the code is below 300, meaning the caller may read the body; any other
     * code returns false. On failure the body is read once, pretty-printed if it parses as JSON,
     * and appended to the warning only when includeBody is true.
     */
    final protected boolean checkAndReportResponseError(CloseableHttpResponse response, String warnMessage, boolean includeBody) {
        if(httpErrorStatus(response)) {
            String bodyMessage = "";
            try {
                String s = EntityUtils.toString(response.getEntity());
                JsonNode json;
                try {
                    json = new ObjectMapper().readTree(s);
                    // A body that is not JSON keeps its raw text, because s is replaced only after
                    // a successful parse.
                    s = json.toPrettyString();
                } catch(Exception e) {
                    // ignored
                }
                if(s != null && !s.isEmpty()) {
                    bodyMessage = ". Detailed information from the API about this error: " + s;
                }
            } catch(Exception e) {
                // ignored, if we can't read any further information only the warning message is reported
            }

            // A null warnMessage suppresses both the event and the debug log, but false is still
            // returned.
            if(warnMessage != null) {
                var message = includeBody ? warnMessage + bodyMessage : warnMessage;
                var logMessageType = CollectorExecutionMessageTypeEnum.Other;
                // The checks run in order and the first match wins. A code of 500 or above is a
                // connection error with a server note. 401 and 403 are authentication errors. 429
                // is a connection error with a rate-limit note. Anything else, such as 302 or 404,
                // stays Other.
                if(isServerError(response)) {
                    message += ". This error indicates a server error occurred.";
                    logMessageType = CollectorExecutionMessageTypeEnum.Connection;
                } else if(isAuthError(response)) {
                    logMessageType = CollectorExecutionMessageTypeEnum.Authentication;
                } else if(isPermissionsError(response)) {
                    logMessageType = CollectorExecutionMessageTypeEnum.Permissions;
                } else if(isBusyError(response)) {
                    logMessageType = CollectorExecutionMessageTypeEnum.Connection;
                    message += ". The API response indicates that an API endpoint is currently unreachable due " +
                            "to a max requests limit being reached.";
                }

                eventReporter.reportEvent(KosCollectorEvent.builder()
                        .level(CollectorExecutionMessageLevelEnum.Warning)
                        .type(logMessageType)
                        .message(message)
                        .build());
                log.debug(bodyMessage);
            }
            return false;
        }
        return true;
    }

    protected static boolean httpErrorStatus(CloseableHttpResponse response) {
        // Redirects also count as errors, since every code of 300 or more fails.
        return response.getCode() >= 300;
    }

    private static boolean isBusyError(CloseableHttpResponse response) {
        return response.getCode() == 429;
    }

    private static boolean isServerError(CloseableHttpResponse response) {
        return response.getCode() >= 500;
    }

    protected boolean isAuthError(CloseableHttpResponse response) {
        return (response.getCode() == 403) || (response.getCode() == 401);
    }

    protected boolean isPermissionsError(CloseableHttpResponse response) {
        return response.getCode() == 403;
    }

    public ApiHealthCheck getApiHealthCheck() {
        // Null means there are no checks, and runHealthCheck then does nothing.
        return null;
    }

    /**
     * Order matters here: runHealthChecks fills the responses map that the consumer then inspects.
     * The information event is reported before any check runs.
     */
    public final void runHealthCheck(ApiHealthCheck healthCheck) {
        if(healthCheck != null) {
            String message = "Running health checks on APIs to ensure they are available";
            eventReporter.reportEvent(KosCollectorEvent.builder()
                    .level(CollectorExecutionMessageLevelEnum.Information)
                    .message(message)
                    .build());
            healthCheck.runHealthChecks();
            healthCheckConsumer.accept(healthCheck);
        }
    }

    /**
     * Holds named response suppliers and the responses they produced. A supplier that returns null
     * leaves no entry, so the default consumer never sees that check and it cannot fail the run. A
     * later run overwrites entries by key but never removes them.
     */
    public static class ApiHealthCheck {
        private final Map<String, Supplier<CloseableHttpResponse>> healthChecks;
        private final Map<String, CloseableHttpResponse> responses = new HashMap<>();

        public ApiHealthCheck(Map<String, Supplier<CloseableHttpResponse>> healthChecks) {
            this.healthChecks = healthChecks;
        }

        public void runHealthChecks() {
            healthChecks.forEach((key, healthCheck) -> {
                var checkResponse = healthCheck.get();
                if (checkResponse != null) {
                    if(!httpErrorStatus(checkResponse)) {
                        log.debug("Health check succeeded for the " + key + " api health check");
                    }
                    responses.put(key, checkResponse);
                }
            });
        }

        /**
         * Returns null when the key was never run or its supplier returned null.
         */
        public CloseableHttpResponse getResponseForHealthCheck(String key) {
            return responses.get(key);
        }
    }
}
