/*
 * Maps each Databricks endpoint the collector uses onto a typed method. The public readers build a
 * path and query; the private get overloads send it through AbstractApi.getObject with an
 * authorization header supplier; the shared MAPPER then converts the JSON tree into model classes.
 * The health check and the Unity Catalog probe go through request() instead, because they need the
 * raw Response status. Names and ids are escaped before they are appended to baseUrl, which the
 * constructor fixes once per instance.
 */
package org.garvora.collectors.databricks.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.google.common.net.UrlEscapers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.garvora.CollectorException;
import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.collectors.AbstractApi;
import org.garvora.collectors.databricks.DatabricksConfiguration;
import org.garvora.collectors.databricks.model.AbstractWorkSpaceObject;
import org.garvora.collectors.databricks.model.CatalogTableInfo;
import org.garvora.collectors.databricks.model.cluster.Cluster;
import org.garvora.collectors.databricks.model.job.Job;
import org.garvora.collectors.databricks.model.job.JobRun;

/**
 * Client for the Databricks workspace REST API: workspace listing, Unity Catalog, jobs, runs and
 * clusters. Calls authenticate with the configured token, or else the user and password.
 */
public class DatabricksApi extends AbstractApi {

    /**
     * Snake case maps API keys such as object_type or created_time onto camelCase fields. Unknown
     * keys are ignored and unknown enum values read as null, so extra API fields or new enum
     * values do not fail a conversion.
     */
    static final ObjectMapper MAPPER = JsonMapper.builder()
            .propertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL)
            .build();
    private static final String WORKSPACE_HEALTH_CHECK = "workspace";
    /**
     * Jobs requested per jobs/list page; getJobsList keeps paging until has_more is no longer
     * true.
     */
    private static final int JOBS_PAGE_SIZE = 25;

    /**
     * Rejected credentials fail with their own message; anything else as the default handler does.
     */
    private static final Consumer<ApiHealthCheck> HEALTH_CHECK_ERROR_HANDLER = healthCheck -> {
        // A 401 or 403 on the workspace check gets the credentials message. A null response or any
        // other status goes to the default handler.
        Response response = healthCheck.getResponseForHealthCheck(WORKSPACE_HEALTH_CHECK);
        if (response != null && (response.getStatus() == 401 || response.getStatus() == 403)) {
            throw new CollectorException("Databricks rejected the credentials (HTTP " + response.getStatus()
                    + "). Check --token, or --user and --password, and that they may read the workspace.");
        }
        DEFAULT_HEALTH_CHECK_ERROR_HANDLER.accept(healthCheck);
    };

    private final String baseUrl;

    /**
     * @param host the workspace host, reached over HTTPS unless it names its own scheme
     *             ("http://127.0.0.1:8080")
     */
    public DatabricksApi(String host, int maxRetries, long retryDelay, KosCollectorLogMessageHandler logMessageHandler) {
        super(DEFAULT_BASIC_CLIENT, HEALTH_CHECK_ERROR_HANDLER, maxRetries, retryDelay, logMessageHandler);
        this.baseUrl = host.contains("://") ? host : "https://" + host;
    }

    public ApiHealthCheck getApiHealthCheck(DatabricksConfiguration config) {
        // %2F is the escaped root path, so the check asks for the status of the workspace root.
        // The lambda sends the request only when the health check invokes it.
        return new ApiHealthCheck(Map.of(WORKSPACE_HEALTH_CHECK, () -> request(config, "/api/2.0/workspace/get-status?path=%2F").get()));
    }

    /**
     * True when Unity Catalog knows the catalog; false for hive_metastore or a workspace without it.
     */
    public boolean isUnityCatalogEnabled(DatabricksConfiguration config, String catalog) {
        // Try-with-resources closes the response because only its status is read. Any status below
        // 300 counts as the catalog being known.
        try (Response response = request(config, "/api/2.1/unity-catalog/catalogs/" + segment(catalog)).get()) {
            return response.getStatus() < 300;
        }
    }

    /**
     * The objects directly in the folder; empty when it is empty or cannot be read.
     */
    public List<AbstractWorkSpaceObject> getWorkspaceObjectList(DatabricksConfiguration config, String path) {
        JsonNode list = get(config, "/api/2.0/workspace/list?path=" + parameter(path));
        // A null body, or one without an objects key, yields a new mutable empty list.
        if (list == null || !list.has("objects")) {
            return new ArrayList<>();
        }
        // Each element is converted polymorphically by its object_type, giving a Notebook, a
        // Folder or an AbstractWorkSpaceObject.Other.
        return MAPPER.convertValue(list.get("objects"), new TypeReference<List<AbstractWorkSpaceObject>>() {});
    }

    public static <T extends AbstractWorkSpaceObject> List<T> filterWorkspaceObject(List<AbstractWorkSpaceObject> objects, Class<T> type) {
        // Keeps only instances of the given subclass; for example, Notebook.class picks the
        // notebooks out of a listing. Stream.toList makes the result unmodifiable.
        return objects.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * @param fullName catalog.schema.table
     */
    public CatalogTableInfo getUnityCatalogTableInfo(DatabricksConfiguration config, String fullName) {
        return get(config, "/api/2.1/unity-catalog/tables/" + segment(fullName), CatalogTableInfo.class);
    }

    public JobRun getLatestCompletedJobRun(DatabricksConfiguration config, String jobId) {
        JsonNode runs = get(config, "/api/2.1/jobs/runs/list?completed_only=true&limit=1&job_id=" + parameter(jobId));
        // completed_only and limit=1 ask for one finished run. A null body, or a runs array that
        // is empty or missing, gives null.
        return runs == null || !runs.path("runs").has(0) ? null : MAPPER.convertValue(runs.path("runs").get(0), JobRun.class);
    }

    /**
     * Every job, with its tasks and job clusters, read page by page.
     */
    public List<Job> getJobsList(DatabricksConfiguration config) {
        List<Job> jobs = new ArrayList<>();
        // The first page has an empty suffix and later pages append &page_token=…; null ends the
        // loop.
        String page = "";
        while (page != null) {
            JsonNode list = get(config, "/api/2.1/jobs/list?expand_tasks=true&limit=" + JOBS_PAGE_SIZE + page);
            // A null page stops paging, and the jobs collected so far are returned.
            if (list == null) {
                break;
            }
            list.path("jobs").forEach(job -> jobs.add(MAPPER.convertValue(job, Job.class)));
            // A missing or false has_more ends paging. The token is form-escaped because it goes
            // into the query string.
            page = list.path("has_more").asBoolean() ? "&page_token=" + parameter(list.path("next_page_token").asText()) : null;
        }
        return jobs;
    }

    public Job getJobById(DatabricksConfiguration config, String jobId) {
        return get(config, "/api/2.1/jobs/get?job_id=" + parameter(jobId), Job.class);
    }

    public Cluster getClusterDetailsById(DatabricksConfiguration config, String clusterId) {
        return get(config, "/api/2.0/clusters/get?cluster_id=" + parameter(clusterId), Cluster.class);
    }

    private <T> T get(DatabricksConfiguration config, String pathAndQuery, Class<T> type) {
        JsonNode node = get(config, pathAndQuery);
        return node == null ? null : MAPPER.convertValue(node, type);
    }

    private JsonNode get(DatabricksConfiguration config, String pathAndQuery) {
        return getObject(authHeader(config), baseUrl + pathAndQuery, JsonNode.class);
    }

    private Invocation.Builder request(DatabricksConfiguration config, String pathAndQuery) {
        // Returns the builder rather than parsed JSON, so the caller gets the raw Response and its
        // status.
        return client.target(baseUrl + pathAndQuery).request(MediaType.APPLICATION_JSON)
                .header(HttpHeaders.AUTHORIZATION, authHeader(config).get());
    }

    private static Supplier<String> authHeader(DatabricksConfiguration config) {
        // A null or empty token falls back to Basic auth over user:password encoded in UTF-8. For
        // example, user a with password b gives "Basic YTpi".
        return () -> StringUtils.isEmpty(config.getToken())
                ? "Basic " + Base64.getEncoder().encodeToString((config.getUser() + ":" + config.getPassword()).getBytes(StandardCharsets.UTF_8))
                : createBearerAuthHeader(config.getToken());
    }

    private static String segment(String value) {
        // Escapes a single path segment, so a slash inside the value is encoded while the dots of
        // catalog.schema.table remain one segment.
        return UrlEscapers.urlPathSegmentEscaper().escape(value);
    }

    private static String parameter(String value) {
        // Form escaping turns spaces into + and escapes "/", "&" and "=". For example, "/Users/a
        // b" becomes "%2FUsers%2Fa+b", so a value cannot break the query string.
        return UrlEscapers.urlFormParameterEscaper().escape(value);
    }
}
