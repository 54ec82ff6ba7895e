/*
 * Replaces the user-scoped listing and detail calls with admin ones so the whole tenant can be
 * read. Workspaces and apps are listed through admin paths, objects inside a workspace through
 * admin group paths, and tiles, data sources and dataflow definitions by object id alone. App
 * contents are taken from the app's workspace and narrowed to the items whose appId matches the
 * app.
 */
package org.garvora.collectors.powerbi.api;

import java.util.Arrays;
import java.util.function.Supplier;

import org.garvora.KosCollectorLogMessageHandler;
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
import org.garvora.collectors.powerbi.model.Reports;
import org.garvora.collectors.powerbi.model.Tiles;
import org.garvora.collectors.powerbi.model.dataflow.DataflowDefinition;

/**
 * The admin API: lists every workspace of the tenant and its contents. The user's own workspace
 * (a null group) is still read through the user paths.
 */
public class PowerBIAdminApi extends AbstractPowerBIApi {

    /**
     * Appended to the group and app listings, asking for up to 5000 entries in one request; no
     * further pages are requested here.
     */
    private static final String TOP = "?$top=5000";

    public PowerBIAdminApi(String endpointUrlBase, Supplier<String> authenticationTokenSupplier, PowerBiCollectorConfig config,
                           KosCollectorLogMessageHandler logMessageHandler) {
        super(endpointUrlBase, authenticationTokenSupplier, config, logMessageHandler);
    }

    @Override
    protected String healthCheckPath() {
        // The health check lists one group through the admin path, so it exercises admin access
        // rather than user access.
        return "/admin/groups?$top=1";
    }

    @Override
    public Groups getGroups() {
        return get("/admin/groups" + TOP, Groups.class);
    }

    @Override
    public Reports getReportsInGroup(Group group) {
        // A null group keeps the base class's user path, because no admin group path can be built
        // from it; any other group goes through the admin group path. Dashboards and datasets
        // below are split the same way.
        return group == null ? super.getReportsInGroup(null) : getReportsInGroupAsAdmin(group.getId());
    }

    @Override
    public Dashboards getDashboardsInGroup(Group group) {
        return group == null ? super.getDashboardsInGroup(null) : getDashboardsInGroupAsAdmin(group.getId());
    }

    @Override
    public Datasets getDatasetsInGroup(Group group) {
        return group == null ? super.getDatasetsInGroup(null) : get("/admin/groups/" + group.getId() + "/datasets", Datasets.class);
    }

    @Override
    public Tiles getTiles(String groupId, String dashboardId) {
        // The group id is ignored: the admin tile, data source and dataflow lookups here are
        // addressed by the object id alone.
        return get("/admin/dashboards/" + dashboardId + "/tiles", Tiles.class);
    }

    @Override
    public Datasources getDatasources(String groupId, String datasetId) {
        return get("/admin/datasets/" + datasetId + "/datasources", Datasources.class);
    }

    @Override
    public DatasetDataflowLinks getDatasetDataflowLinks(String groupId) {
        return get("/admin/groups/" + groupId + "/datasets/upstreamDataflows", DatasetDataflowLinks.class);
    }

    @Override
    public Dataflows getDataflowsInGroup(String groupId) {
        return get("/admin/groups/" + groupId + "/dataflows", Dataflows.class);
    }

    @Override
    public DataflowDefinition getDataflow(String groupId, String dataflowId) {
        // The dataflow definition comes from the admin export path for the dataflow id.
        return get("/admin/dataflows/" + dataflowId + "/export", DataflowDefinition.class);
    }

    @Override
    public Datasources getDataflowDatasources(String groupId, String dataflowId) {
        return get("/admin/dataflows/" + dataflowId + "/datasources", Datasources.class);
    }

    @Override
    public Apps getApps() {
        return get("/admin/apps" + TOP, Apps.class);
    }

    /**
     * The dashboards of the app's workspace that belong to the app.
     */
    @Override
    public Dashboards getDashboardsInApp(App app) {
        // The whole workspace's dashboards are fetched, and the array is replaced in place with
        // those whose appId equals the app's id. Dashboards with no appId are dropped, and a reply
        // with no value array is returned as it came.
        Dashboards dashboards = getDashboardsInGroupAsAdmin(app.getWorkspaceId());
        if (dashboards != null && dashboards.getValue() != null) {
            dashboards.setValue(Arrays.stream(dashboards.getValue()).filter(d -> app.getId().equals(d.getAppId()))
                    .toArray(org.garvora.collectors.powerbi.model.Dashboard[]::new));
        }
        return dashboards;
    }

    @Override
    public Reports getReportsInApp(App app) {
        // Same filtering as for dashboards, applied to the reports of the app's workspace.
        Reports reports = getReportsInGroupAsAdmin(app.getWorkspaceId());
        if (reports != null && reports.getValue() != null) {
            reports.setValue(Arrays.stream(reports.getValue()).filter(r -> app.getId().equals(r.getAppId()))
                    .toArray(org.garvora.collectors.powerbi.model.Report[]::new));
        }
        return reports;
    }
}
