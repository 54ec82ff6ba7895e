/*
 * Wraps the Power BI REST endpoints in typed calls. Each list or detail method builds a path under
 * baseUrl, get sends it through getObject with the stored token supplier, and the JSON is bound to
 * a model class. Every raw response passes through processRawResponse, which records in the shared
 * throttled flag whether it was an HTTP 429, and getObject reads that flag to decide whether to
 * sleep and try again. The scanner and export calls chain three requests in a fixed order: a post
 * that starts a job, polling of its status with waitForSuccess, and a get of the result. The
 * static factories pick the user or admin subclass from the config, and the admin one is
 * authenticated before it is returned.
 */
package org.garvora.collectors.powerbi.api;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.function.Supplier;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.garvora.CollectorException;
import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.collectors.AbstractOauthApi;
import org.garvora.collectors.powerbi.PowerBiCollectorConfig;
import org.garvora.collectors.powerbi.model.App;
import org.garvora.collectors.powerbi.model.Apps;
import org.garvora.collectors.powerbi.model.Dashboards;
import org.garvora.collectors.powerbi.model.DatasetDataflowLinks;
import org.garvora.collectors.powerbi.model.Datasets;
import org.garvora.collectors.powerbi.model.Datasources;
import org.garvora.collectors.powerbi.model.Dataflows;
import org.garvora.collectors.powerbi.model.Group;
import org.garvora.collectors.powerbi.model.Groups;
import org.garvora.collectors.powerbi.model.Pages;
import org.garvora.collectors.powerbi.model.Reports;
import org.garvora.collectors.powerbi.model.Tiles;
import org.garvora.collectors.powerbi.model.adminapi.WorkspaceInfo;
import org.garvora.collectors.powerbi.model.dataflow.DataflowDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Power BI REST API (v1.0/myorg) as seen by the signed-in user or service principal; the admin
 * implementation reads every workspace instead. The API host can be set with the JVM system
 * property powerbi.api.url. On HTTP 429 a request is tried again every 5 minutes for up to an
 * hour, unless the config disables that wait.
 */
public abstract class AbstractPowerBIApi extends AbstractOauthApi {

    private static final Logger log = LoggerFactory.getLogger(AbstractPowerBIApi.class);
    public static final String API_URL_PROPERTY = "powerbi.api.url";
    /**
     * With THROTTLE_WAITS at 12, a throttled get sleeps at most 12 × 300 s = 3600 s, so it makes
     * up to 13 requests in all, counting the first one.
     */
    private static final int THROTTLE_WAIT_SECONDS = 300;
    private static final int THROTTLE_WAITS = 12;
    /**
     * With POLLS at 120, a job is waited on for at most about 120 × 5 s = 600 s before
     * waitForSuccess gives up.
     */
    private static final int POLL_SECONDS = 5;
    private static final int POLLS = 120;

    protected final String baseUrl;
    private final Supplier<String> authenticationTokenSupplier;
    private final PowerBiCollectorConfig config;
    /**
     * Set by processRawResponse from the latest response it saw and read by getObject, so all
     * calls on one instance share it.
     */
    private boolean throttled;

    protected AbstractPowerBIApi(String endpointUrlBase, Supplier<String> authenticationTokenSupplier,
                                 PowerBiCollectorConfig config, KosCollectorLogMessageHandler logMessageHandler) {
        super(DEFAULT_BASIC_CLIENT, DEFAULT_HEALTH_CHECK_ERROR_HANDLER, config.getMaxRetries(), config.getRetryDelay(),
                logMessageHandler);
        // When the system property is set it replaces the host passed in. Either way the version
        // and myorg segments are appended, so a base of H gives H/v1.0/myorg, and every path below
        // is relative to that.
        this.baseUrl = System.getProperty(API_URL_PROPERTY, endpointUrlBase) + "/v1.0/myorg";
        this.authenticationTokenSupplier = authenticationTokenSupplier;
        this.config = config;
    }

    /**
     * The admin implementation when all workspaces and apps are to be cataloged, else the user one.
     */
    public static AbstractPowerBIApi getPowerBIApiInstance(String endpointUrlBase, Supplier<String> authenticationTokenSupplier,
                                                           PowerBiCollectorConfig config,
                                                           KosCollectorLogMessageHandler logMessageHandler) {
        return config.isCatalogAllWorkspacesAndApps()
                ? getPowerBIAdminApiInstance(endpointUrlBase, authenticationTokenSupplier, config, logMessageHandler)
                : new UserApi(endpointUrlBase, authenticationTokenSupplier, config, logMessageHandler);
    }

    public static AbstractPowerBIApi getPowerBIAdminApiInstance(String endpointUrlBase, Supplier<String> authenticationTokenSupplier,
                                                                PowerBiCollectorConfig config,
                                                                KosCollectorLogMessageHandler logMessageHandler) {
        AbstractPowerBIApi api = new PowerBIAdminApi(endpointUrlBase, authenticationTokenSupplier, config, logMessageHandler);
        // Only the admin instance is authenticated here, before the caller gets it; the user
        // instance is returned as constructed.
        api.authenticate();
        return api;
    }

    @Override
    protected Supplier<String> getAuthenticationTokenSupplier() {
        return authenticationTokenSupplier;
    }

    public ApiHealthCheck getApiHealthCheck() {
        // getAuthenticationToken is called inside the lambda, so a token is fetched each time the
        // check runs. The check queries the path from healthCheckPath, which the admin subclass
        // replaces.
        return new ApiHealthCheck(Map.of("groups", () -> client.target(baseUrl + healthCheckPath()).request()
                .header(HttpHeaders.AUTHORIZATION, getAuthenticationToken()).get()));
    }

    protected String healthCheckPath() {
        return "/groups?$top=1";
    }

    protected <T> T get(String path, Class<T> type) {
        return getObject(authenticationTokenSupplier, baseUrl + path, type);
    }

    /**
     * Null when the request is refused or fails.
     */
    protected JsonNode post(String path, String json) {
        // The response goes through processRawResponse so the throttled flag reflects it, but post
        // itself makes no throttle retries.
        Response response = processRawResponse(client.target(baseUrl + path).request(MediaType.APPLICATION_JSON)
                .header(HttpHeaders.AUTHORIZATION, getAuthorizationHeader(authenticationTokenSupplier, false))
                .post(Entity.entity(json, MediaType.APPLICATION_JSON)));
        // The JSON body is read only when checkAndReportResponseError accepts the response;
        // otherwise null is returned, which the scan and export callers treat as having no job id.
        return checkAndReportResponseError(response, "Error posting to " + baseUrl + path + ". HTTP status: "
                + response.getStatus(), true) ? response.readEntity(JsonNode.class) : null;
    }

    @Override
    protected <T> T getObject(Supplier<String> authHeaderSupplier, String url, Class<T> type) {
        T result = super.getObject(authHeaderSupplier, url, type);
        // The loop repeats only while all of these hold: the last result was null, the last
        // response was a 429, waits are not disabled in the config, and fewer than THROTTLE_WAITS
        // waits have been made. A null caused by any other status is returned at once.
        for (int wait = 1; result == null && throttled && !config.isDisableMaxRequestsWait() && wait <= THROTTLE_WAITS; wait++) {
            log.info(logMessageHandler.handleInfoMessage("The maximum number of requests to the Power BI API was reached, "
                    + "waiting " + THROTTLE_WAIT_SECONDS / 60 + " minutes before trying again (" + wait + " of " + THROTTLE_WAITS + ")."));
            sleep(THROTTLE_WAIT_SECONDS);
            result = super.getObject(authHeaderSupplier, url, type);
        }
        return result;
    }

    @Override
    protected Response processRawResponse(Response response) {
        // The status is recorded and the response is handed on unchanged. Any non-429 response
        // clears the flag, so it only describes the latest call.
        throttled = response.getStatus() == 429;
        return response;
    }

    /**
     * Polls the path until its status is "Succeeded"; false when it fails or does not finish.
     */
    protected boolean waitForSuccess(String path) {
        for (int poll = 0; poll < POLLS; poll++) {
            JsonNode status = get(path, JsonNode.class);
            // A null reply counts as Failed, so polling stops. A reply without a status field
            // gives an empty string and polling goes on, as it does for any state other than
            // Succeeded or Failed.
            String state = status == null ? "Failed" : status.path("status").asText();
            if (state.equals("Succeeded")) {
                return true;
            } else if (state.equals("Failed")) {
                return false;
            }
            sleep(POLL_SECONDS);
        }
        // Reached when all POLLS polls end without a final state; the job is then treated as
        // failed.
        return false;
    }

    private static void sleep(int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the CollectorException is thrown, so callers
            // can still see that the thread was interrupted, and the pending wait is abandoned.
            Thread.currentThread().interrupt();
            throw new CollectorException("Interrupted while waiting for the Power BI API", e);
        }
    }

    protected static String groupPath(String groupId) {
        // A null group id yields no group segment, so the path addresses the collection directly
        // under myorg. For example, null plus /reports gives /reports, while g1 gives
        // /groups/g1/reports.
        return groupId == null ? "" : "/groups/" + groupId;
    }

    public Groups getGroups() {
        return get("/groups", Groups.class);
    }

    public Reports getReportsInGroup(Group group) {
        // A null group reaches groupPath as a null id, so the caller's own collection is listed
        // without a group segment.
        return get(groupPath(group == null ? null : group.getId()) + "/reports", Reports.class);
    }

    public Dashboards getDashboardsInGroup(Group group) {
        return get(groupPath(group == null ? null : group.getId()) + "/dashboards", Dashboards.class);
    }

    public Datasets getDatasetsInGroup(Group group) {
        return get(groupPath(group == null ? null : group.getId()) + "/datasets", Datasets.class);
    }

    public Tiles getTiles(String groupId, String dashboardId) {
        return get(groupPath(groupId) + "/dashboards/" + dashboardId + "/tiles", Tiles.class);
    }

    public Pages getPages(String groupId, String reportId) {
        return get(groupPath(groupId) + "/reports/" + reportId + "/pages", Pages.class);
    }

    public Datasources getDatasources(String groupId, String datasetId) {
        return get(groupPath(groupId) + "/datasets/" + datasetId + "/datasources", Datasources.class);
    }

    public DatasetDataflowLinks getDatasetDataflowLinks(String groupId) {
        return get(groupPath(groupId) + "/datasets/upstreamDataflows", DatasetDataflowLinks.class);
    }

    public Dataflows getDataflowsInGroup(String groupId) {
        return get(groupPath(groupId) + "/dataflows", Dataflows.class);
    }

    public DataflowDefinition getDataflow(String groupId, String dataflowId) {
        return get(groupPath(groupId) + "/dataflows/" + dataflowId, DataflowDefinition.class);
    }

    public Datasources getDataflowDatasources(String groupId, String dataflowId) {
        return get(groupPath(groupId) + "/dataflows/" + dataflowId + "/datasources", Datasources.class);
    }

    public Apps getApps() {
        return get("/apps", Apps.class);
    }

    public Dashboards getDashboardsInApp(App app) {
        return get("/apps/" + app.getId() + "/dashboards", Dashboards.class);
    }

    public Reports getReportsInApp(App app) {
        return get("/apps/" + app.getId() + "/reports", Reports.class);
    }

    /**
     * These two always use the admin paths, whichever subclass runs them; the admin subclass also
     * builds its group and app listings on them.
     */
    public Dashboards getDashboardsInGroupAsAdmin(String groupId) {
        return get("/admin/groups/" + groupId + "/dashboards", Dashboards.class);
    }

    public Reports getReportsInGroupAsAdmin(String groupId) {
        return get("/admin/groups/" + groupId + "/reports", Reports.class);
    }

    /**
     * Scans the workspace with the admin scanner API (lineage, data sources, schema and
     * expressions); null when the scan is refused or fails.
     */
    public WorkspaceInfo getMetadataForWorkspace(String groupId) {
        // The request asks for a single workspace, with lineage, data source details, dataset
        // schema and expressions all switched on.
        JsonNode scan = post("/admin/workspaces/getInfo?lineage=True&datasourceDetails=True&datasetSchema=True&datasetExpressions=True",
                "{\"workspaces\":[\"" + groupId + "\"]}");
        // asText(null) gives null when the reply has no id field, which skips polling and makes
        // the method return null.
        String scanId = scan == null ? null : scan.path("id").asText(null);
        // The scan result is fetched only after the status poll reports Succeeded; a failed or
        // unfinished scan yields null without a result request.
        return scanId != null && waitForSuccess("/admin/workspaces/scanStatus/" + scanId)
                ? get("/admin/workspaces/scanResult/" + scanId, WorkspaceInfo.class) : null;
    }

    /**
     * Exports the report to the format and returns the file; null when the export is refused or
     * fails.
     */
    public byte[] getFileFromExport(String groupId, String reportId, String format) {
        String reportPath = groupPath(groupId) + "/reports/" + reportId;
        // The format string is placed into the JSON body as given; the reply's id names the export
        // job to poll.
        JsonNode export = post(reportPath + "/ExportTo", "{\"format\":\"" + format + "\"}");
        String exportId = export == null ? null : export.path("id").asText(null);
        // The file is read as raw bytes from the exports file path under the same report path, and
        // only after the export status reaches Succeeded.
        return exportId != null && waitForSuccess(reportPath + "/exports/" + exportId)
                ? get(reportPath + "/exports/" + exportId + "/file", byte[].class) : null;
    }

    /**
     * The API as the signed-in user or service principal sees it.
     */
    private static final class UserApi extends AbstractPowerBIApi {
        /**
         * Adds nothing to the base class, so every call uses the non-admin paths of the base
         * methods.
         */
        UserApi(String endpointUrlBase, Supplier<String> authenticationTokenSupplier, PowerBiCollectorConfig config,
                KosCollectorLogMessageHandler logMessageHandler) {
            super(endpointUrlBase, authenticationTokenSupplier, config, logMessageHandler);
        }
    }
}
