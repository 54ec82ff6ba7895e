/*
 * HTTP client for the dbt Cloud API built on AbstractApi, which supplies the JAX-RS client,
 * retries and getObject. Public methods build an account-scoped path and go through one of three
 * readers: getData unwraps the "data" member of a single answer, getList pages through a list, and
 * getArtifact reads a run's artifact file as is. All answers are first read as JsonNode and then
 * converted with the shared snake-case mapper. findLatestSuccessfulRunFiltered resolves an
 * environment or job given by name into an id through the list readers, then asks for the single
 * newest matching run.
 */
package org.garvora.collectors.dbt.cloud;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.garvora.CollectorException;
import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageTypeEnum;
import org.garvora.collectors.AbstractApi;
import org.garvora.collectors.dbt.model.DbtCatalog;
import org.garvora.collectors.dbt.model.DbtManifest;
import org.garvora.events.EventReporter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the dbt Cloud v2 and v3 REST API. Every call authenticates with "Token" and the API
 * key, and sends the given extra headers. Answers are wrapped as {"data": ..., "status": ...}.
 */
public class DbtCloudApi extends AbstractApi {
    private static final Logger log = LoggerFactory.getLogger(DbtCloudApi.class);

    /**
     * Snake case maps JSON names such as project_id onto fields such as projectId; unknown members
     * are ignored, so the model classes only need the fields they read.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Both the page limit sent to the API and the page size that tells getList whether another
     * page may follow.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Sent as the status filter of the run query.
     */
    private static final int RUN_STATUS_SUCCESS = 10;

    /**
     * A rejected key fails with its own message; anything else as the default handler does.
     */
    private static final Consumer<ApiHealthCheck> HEALTH_CHECK_ERROR_HANDLER = healthCheck -> {
        // Uses the same "accounts" key under which getApiHealthCheck registers its probe.
        final var response = healthCheck.getResponseForHealthCheck("accounts");
        if (response != null && (response.getStatus() == 401 || response.getStatus() == 403)) {
            throw new CollectorException("dbt Cloud rejected the API key (HTTP " + response.getStatus()
                    + "). Check --dbt-cloud-api-key and that the key may read the account.");
        }
        // Other failures, or a missing response, fall through to the default handler of the base
        // class.
        DEFAULT_HEALTH_CHECK_ERROR_HANDLER.accept(healthCheck);
    };

    /**
     * Scheme and host with no trailing slash; every path below starts with "/".
     */
    private final String baseUrl;

    /**
     * @param host the API host, e.g. "cloud.getdbt.com", reached over HTTPS unless it names its
     *             own scheme ("http://127.0.0.1:8080")
     */
    public DbtCloudApi(String host, int maxRetries, long retryDelay) {
        super(DEFAULT_BASIC_CLIENT, HEALTH_CHECK_ERROR_HANDLER, maxRetries, retryDelay,
                new KosCollectorLogMessageHandler(EventReporter.NULL_REPORTER));
        this.baseUrl = host.contains("://") ? host : "https://" + host;
        log.info("Accessing dbt Cloud API at " + baseUrl);
    }

    public ApiHealthCheck getApiHealthCheck(String apiKey, Map<String, String> headers) {
        // A single probe, listing accounts, which any key that can read an account should pass.
        return new ApiHealthCheck(Map.of("accounts", () -> {
            final var request = client.target(baseUrl + "/api/v2/accounts/").request(MediaType.APPLICATION_JSON)
                    .header(HttpHeaders.AUTHORIZATION, "Token " + apiKey);
            // The extra headers are added after Authorization on the same request.
            headers.forEach(request::header);
            return request.get();
        }));
    }

    public Account getAccount(String apiKey, Integer account, Map<String, String> headers) {
        // Null when the call fails or the answer's data is null.
        return getData(apiKey, headers, "/api/v2/accounts/" + account + "/", Account.class);
    }

    public List<Project> listProjects(String apiKey, Integer account, Map<String, String> headers) {
        // The path ends in "?" so getList can append its paging parameters straight after it.
        return getList(apiKey, headers, "/api/v3/accounts/" + account + "/projects/?", Project.class);
    }

    public Project getProject(String apiKey, Integer account, Integer projectId, Map<String, String> headers) {
        return getData(apiKey, headers, "/api/v3/accounts/" + account + "/projects/" + projectId + "/", Project.class);
    }

    public List<Environment> listEnvironments(String apiKey, Integer account, Map<String, String> headers) {
        return getList(apiKey, headers, "/api/v3/accounts/" + account + "/environments/?", Environment.class);
    }

    public Job getJob(String apiKey, Integer account, Integer jobId, Map<String, String> headers) {
        return getData(apiKey, headers, "/api/v2/accounts/" + account + "/jobs/" + jobId + "/", Job.class);
    }

    public Run getRun(String apiKey, Integer account, Integer runId, Map<String, String> headers) {
        return getData(apiKey, headers, "/api/v2/accounts/" + account + "/runs/" + runId + "/", Run.class);
    }

    /**
     * The most recently finished successful run of the project, of the environment and the job
     * when given. Each filter is an Integer id or a name; null when nothing matches.
     */
    public Run findLatestSuccessfulRunFiltered(String apiKey, Integer account, Project project, Object environmentIdOrName,
                                               Object jobIdOrName, Map<String, String> headers) {
        // Sorting by finish time descending with a limit of 1 means the first result is the newest
        // successful run; filters are appended below.
        String query = "/api/v2/accounts/" + account + "/runs/?project_id=" + project.getId() + "&status=" + RUN_STATUS_SUCCESS
                + "&order_by=-finished_at&limit=1";
        if (environmentIdOrName != null) {
            // An Integer is used as the id directly; anything else, even a String of digits, is
            // matched against environment names, and only environments of this project count.
            final Integer environmentId = environmentIdOrName instanceof Integer id ? id
                    : listEnvironments(apiKey, account, headers).stream()
                    .filter(e -> project.getId().equals(e.getProjectId()) && environmentIdOrName.equals(e.getName()))
                    .map(Environment::getId).findFirst().orElse(null);
            // Returns null after warning instead of dropping the filter, so a wrong name never
            // falls back to runs of other environments.
            if (environmentId == null) {
                return warnOfNoMatch("environment", environmentIdOrName, project);
            }
            query += "&environment_id=" + environmentId;
        }
        if (jobIdOrName != null) {
            // The job list is already narrowed to the project by the query, which ends in "&" for
            // getList's paging parameters; the first job with an equal name wins.
            final Integer jobId = jobIdOrName instanceof Integer id ? id
                    : getList(apiKey, headers, "/api/v2/accounts/" + account + "/jobs/?project_id=" + project.getId() + "&", Job.class).stream()
                    .filter(j -> jobIdOrName.equals(j.getName()))
                    .map(Job::getId).findFirst().orElse(null);
            if (jobId == null) {
                return warnOfNoMatch("job", jobIdOrName, project);
            }
            query += "&job_definition_id=" + jobId;
        }
        // Read directly rather than through getData because the run is the first element of the
        // data array, not the data itself.
        final JsonNode runs = getObject(() -> "Token " + apiKey, baseUrl + query, JsonNode.class, headers);
        // Null when the call failed or no run matched; otherwise only the first element is
        // converted.
        return runs == null || runs.path("data").isEmpty() ? null : MAPPER.convertValue(runs.path("data").get(0), Run.class);
    }

    public Collection<String> listArtifactsForRun(String apiKey, Integer account, Integer runId, Map<String, String> headers) {
        // The data is read as a raw List of names with no element type check.
        final List<String> names = getData(apiKey, headers, "/api/v2/accounts/" + account + "/runs/" + runId + "/artifacts/", List.class);
        // Never null, so callers can iterate without a check.
        return names == null ? List.of() : names;
    }

    public DbtManifest getManifestArtifact(String apiKey, Integer account, Integer runId, Map<String, String> headers) {
        return getArtifact(apiKey, account, runId, "manifest.json", headers, DbtManifest.class);
    }

    public DbtCatalog getCatalogArtifact(String apiKey, Integer account, Integer runId, Map<String, String> headers) {
        return getArtifact(apiKey, account, runId, "catalog.json", headers, DbtCatalog.class);
    }

    public JsonNode getRunResultsArtifact(String apiKey, Integer account, Integer runId, Map<String, String> headers) {
        return getArtifact(apiKey, account, runId, "run_results.json", headers, JsonNode.class);
    }

    /**
     * Artifacts come as the plain file, not wrapped.
     */
    private <T> T getArtifact(String apiKey, Integer account, Integer runId, String name, Map<String, String> headers, Class<T> type) {
        // The artifact name is appended to the run's artifacts path, e.g.
        // ".../runs/42/artifacts/manifest.json".
        final JsonNode artifact = getObject(() -> "Token " + apiKey,
                baseUrl + "/api/v2/accounts/" + account + "/runs/" + runId + "/artifacts/" + name, JsonNode.class, headers);
        // Null when the call failed; otherwise the whole file is converted, since it has no data
        // wrapper.
        return artifact == null ? null : MAPPER.convertValue(artifact, type);
    }

    /**
     * The unwrapped data of the answer, or null when the call failed (a warning is logged then).
     */
    private <T> T getData(String apiKey, Map<String, String> headers, String path, Class<T> type) {
        // A missing answer, a missing data member and a JSON null data all end as null.
        final JsonNode answer = getObject(() -> "Token " + apiKey, baseUrl + path, JsonNode.class, headers);
        final JsonNode data = answer == null ? null : answer.get("data");
        return data == null || data.isNull() ? null : MAPPER.convertValue(data, type);
    }

    /**
     * Reads the list a page at a time; the path ends in "?" or "&" for the paging parameters.
     */
    private <T> List<T> getList(String apiKey, Map<String, String> headers, String path, Class<T> type) {
        // The offset of each request is the number of items gathered so far, so each page starts
        // where the last one ended.
        final List<T> ret = new ArrayList<>();
        int pageSize;
        do {
            final JsonNode page = getObject(() -> "Token " + apiKey, baseUrl + path + "offset=" + ret.size() + "&limit=" + PAGE_SIZE, JsonNode.class, headers);
            // A failed page becomes an empty missing node, which ends the loop and keeps the items
            // read before it.
            final JsonNode data = page == null ? MAPPER.missingNode() : page.path("data");
            data.forEach(item -> ret.add(MAPPER.convertValue(item, type)));
            pageSize = data.size();
        } while (pageSize == PAGE_SIZE);
        return ret;
    }

    /**
     * Logs the warning through the collector's message handler and returns null, so callers can
     * return its result as the missing run.
     */
    private Run warnOfNoMatch(String kind, Object name, Project project) {
        log.warn(logMessageHandler.handleWarningMessage(CollectorExecutionMessageTypeEnum.Configuration,
                "No " + kind + " named " + name + " in dbt Cloud project " + project.getName() + ".",
                "Specify the " + kind + " by its id or exact name."));
        return null;
    }
}
