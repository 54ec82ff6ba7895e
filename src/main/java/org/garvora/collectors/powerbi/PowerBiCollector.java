package org.garvora.collectors.powerbi;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.vocabulary.RDF;
import org.garvora.AbstractCoreKosCollector;
import org.garvora.CatalogIriMint;
import org.garvora.CollectorException;
import org.garvora.DefaultCatalogIriMintFactory;
import org.garvora.IdentifiableAsset;
import org.garvora.KosCollectorsTerms;
import org.garvora.KosTerms;
import org.garvora.PowerBiKosTerms;
import org.garvora.collectors.AbstractApi;
import org.garvora.collectors.FileContainerAsset;
import org.garvora.collectors.GenericIdentifiableAsset;
import org.garvora.collectors.jdbc.AbstractJdbcCollector;
import org.garvora.collectors.jdbc.ConnectionFactory;
import org.garvora.collectors.jdbc.DatabaseAsset;
import org.garvora.collectors.jdbc.DatabaseConnectionCache;
import org.garvora.collectors.jdbc.DatabaseTypeUtil;
import org.garvora.collectors.jdbc.DefaultConnectionFactory;
import org.garvora.collectors.jdbc.DefaultJdbcIriMintFactory;
import org.garvora.collectors.jdbc.JdbcCollectorContext;
import org.garvora.collectors.jdbc.JdbcIriMint;
import org.garvora.collectors.jdbc.JdbcUrl;
import org.garvora.collectors.jdbc.parsing.ParsedSelect;
import org.garvora.collectors.jdbc.parsing.SelectResultColumn;
import org.garvora.collectors.powerbi.api.AbstractPowerBIApi;
import org.garvora.collectors.powerbi.api.MicrosoftGraphApi;
import org.garvora.collectors.powerbi.api.PowerBIAdminApi;
import org.garvora.collectors.powerbi.api.PowerBIAuthenticationApi;
import org.garvora.collectors.powerbi.datasource_file.DatasourceMappingValue;
import org.garvora.collectors.powerbi.model.App;
import org.garvora.collectors.powerbi.model.Apps;
import org.garvora.collectors.powerbi.model.Dashboard;
import org.garvora.collectors.powerbi.model.Dashboards;
import org.garvora.collectors.powerbi.model.Dataflow;
import org.garvora.collectors.powerbi.model.Dataflows;
import org.garvora.collectors.powerbi.model.Dataset;
import org.garvora.collectors.powerbi.model.DatasetDataflowLinks;
import org.garvora.collectors.powerbi.model.Datasets;
import org.garvora.collectors.powerbi.model.Datasource;
import org.garvora.collectors.powerbi.model.Datasources;
import org.garvora.collectors.powerbi.model.ExportFileFormat;
import org.garvora.collectors.powerbi.model.Group;
import org.garvora.collectors.powerbi.model.Groups;
import org.garvora.collectors.powerbi.model.Page;
import org.garvora.collectors.powerbi.model.Pages;
import org.garvora.collectors.powerbi.model.PowerBIColumn;
import org.garvora.collectors.powerbi.model.PowerBIIdentifiableObject;
import org.garvora.collectors.powerbi.model.PowerBIObjectType;
import org.garvora.collectors.powerbi.model.PowerBITable;
import org.garvora.collectors.powerbi.model.Report;
import org.garvora.collectors.powerbi.model.Reports;
import org.garvora.collectors.powerbi.model.Tiles;
import org.garvora.collectors.powerbi.model.adminapi.DataSourceTable;
import org.garvora.collectors.powerbi.model.adminapi.DatasourceUsage;
import org.garvora.collectors.powerbi.model.adminapi.DependentDataset;
import org.garvora.collectors.powerbi.model.adminapi.WorkspaceInfo;
import org.garvora.collectors.powerbi.model.adminapi.WorkspaceInfoDataset;
import org.garvora.collectors.powerbi.model.adminapi.WorkspaceInfoGroup;
import org.garvora.collectors.powerbi.model.dataflow.DataflowDefinition;
import org.garvora.collectors.powerbi.model.dataflow.DataflowDependentTable;
import org.garvora.collectors.powerbi.model.dataflow.DataflowInfo;
import org.garvora.collectors.powerbi.model.dataflow.DataflowQueryExpressions;
import org.garvora.collectors.powerbi.parsing.ColumnTransform;
import org.garvora.collectors.powerbi.parsing.DataSourceExpressionInfo;
import org.garvora.collectors.powerbi.parsing.DatasetColumnSourceInfo;
import org.garvora.collectors.powerbi.parsing.PowerBIExpressionParser;
import org.garvora.collectors.powerbi.parsing.sql.PowerBISourceSQLParser;
import org.garvora.util.RdfUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerBiCollector extends AbstractCoreKosCollector<PowerBiCollectorConfig> {

    private static final Logger log = LoggerFactory.getLogger(PowerBiCollector.class);
    /**
     * Name returned by getCollectorName; the category returned by getCollectorCategory is a
     * separate literal that happens to have the same text.
     */
    static final String COLLECTOR_NAME = "PowerBI";
    protected static final int DEFAULT_MAX_EXPRESSION = 32_000;
    private static final Pattern URL_FILE_PATTERN = Pattern.compile("^(https?|ftps?|file)://.*");
    /**
     * SLF4J template with a single {} placeholder for the table name, logged at debug level
     * whenever column lineage is abandoned and only a table-to-table sourcedDataFrom link is
     * written.
     */
    private static final String UNSUPPORTED_OPERATIONS_MESSAGE =
            "Unable to catalog column-level lineage for Power BI table \"{}\" because the source expression for this table "
                    + "contains unsupported operations which affect column lineage. Cataloging table-level lineage instead.";
    /**
     * Regular expressions matched against whole workspace names with Pattern.matches. The second
     * one matches any name that starts with the PersonalWorkspace prefix, such as
     * "PersonalWorkspace <User>". They are applied only when all workspaces are cataloged and the
     * user workspace option is off.
     */
    private static final String[] PERSONAL_WORKSPACE_EXPRESSIONS = {"My workspace", "PersonalWorkspace.*"};
    /**
     * Endpoint base for the REST clients. The test constructors leave it null, so initializeApis
     * may read it only when it has to build a client that was not injected.
     */
    private String powerbiApiEndpointUrlBase;
    /**
     * Resource base handed to PowerBIAuthenticationApi when initializeApis has to create that
     * client itself.
     */
    private String powerbiApiResourceUrlBase;
    /**
     * Main REST client. It is either injected or built lazily by initializeApis, and
     * getPowerBIApiInstance chooses which implementation to build from the configuration.
     * collectApps tests whether it is already the admin variant before building a second one.
     */
    private AbstractPowerBIApi api;
    /**
     * Source of the token suppliers for the REST, admin and Graph clients; it has to exist before
     * any of them are built in initializeApis.
     */
    private PowerBIAuthenticationApi authenticationApi;
    /**
     * Used only to look up the tenant id when the configuration has none; initializeApis builds it
     * only in that case.
     */
    private MicrosoftGraphApi graphApi;
    /**
     * Handed to the SQL lineage parser so that it can open connections to source databases when it
     * resolves SELECT statements.
     */
    private final ConnectionFactory connectionFactory;

    /**
     * Creates an instance of this class.
     */
    public PowerBiCollector() {
        // Uses the public Power BI REST endpoint and analysis resource base together with the
        // default connection factory.
        this("https://api.powerbi.com", "https://analysis.windows.net", new DefaultConnectionFactory());
    }

    /**
     * Creates an instance of this class.
     *
     * @param powerbiApiEndpointUrlBase the base PowerBI API url address
     * @param powerbiApiResource        the base PowerBI API resource
     * @param connectionFactory         object to use to provide a database connection
     */
    public PowerBiCollector(String powerbiApiEndpointUrlBase, String powerbiApiResource,
                            ConnectionFactory connectionFactory) {
        this.powerbiApiEndpointUrlBase = powerbiApiEndpointUrlBase;
        this.powerbiApiResourceUrlBase = powerbiApiResource;
        // A null factory falls back to the default one, so the SQL parser always has a factory to
        // use.
        this.connectionFactory = connectionFactory != null ? connectionFactory : new DefaultConnectionFactory();
    }

    /**
     * Test constructor that injects all three clients, so initializeApis builds none of them and
     * the null URL bases are never read.
     */
    @VisibleForTesting
    PowerBiCollector(AbstractPowerBIApi api, PowerBIAuthenticationApi authenticationApi, MicrosoftGraphApi graphApi) {
        this.api = api;
        this.authenticationApi = authenticationApi;
        this.graphApi = graphApi;
        this.connectionFactory = new DefaultConnectionFactory();
    }

    /**
     * Test constructor that injects only the REST client. initializeApis will still create an
     * authentication API from the null resource base and, if no tenant id is configured, a Graph
     * client.
     */
    @VisibleForTesting
    public PowerBiCollector(AbstractPowerBIApi api) {
        this.api = api;
        this.connectionFactory = new DefaultConnectionFactory();
    }

    /**
     * Gets the Power BI IRI mint
     *
     * @param iriBase the IRI base
     * @return Power BI IRI mint
     */
    private PowerBiIriMint getMint(String iriBase) {
        // A fresh mint is made on every call, bound to catalogModel and the given IRI base. Many
        // links are written between IRIs that are coined independently, for example from a report
        // to its dataset, so callers depend on equal arguments always giving the same IRI.
        return new PowerBiIriMintFactory().createMint(catalogModel, iriBase);
    }

    @Override
    protected void collectDetail(PowerBiCollectorConfig config, CatalogIriMint catalogIriMint) {
        // Registers the namespace prefixes before anything is added, so every statement written
        // later can be shown with the short prefixes.
        catalogModel.setNsPrefixes(PowerBiKosTerms.CANONICAL_NS_MAP);
        // May throw CollectorException from a failed health check, which ends the run before any
        // metadata is read.
        initializeApis(config);

        // A null token means authentication against the REST API failed, and the run ends with the
        // exception in the outer else branch.
        String authTokenHeader = api.getAuthenticationToken();
        if (authTokenHeader != null) {
            // REST API is authenticated, resolve the tenant id
            String tenantId = config.getTenantId() == null && graphApi != null ? graphApi.getTenantId()
                    : config.getTenantId();
            if (tenantId != null) {
                // tenant id resolved, do the actual cataloging of PowerBI resources
                //Check for user's workspace as a pseudo-workspace "MyWorkspace" is only available for user credentials
                if (config.isIncludeUsersWorkspace()) {
                    if (config.isUseServicePrincipalAuthentication()) {
                        // only show a message if "all-workspaces-and-apps" is not used
                        if (!config.isCatalogAllWorkspacesAndApps()) {
                            log.warn(logMessageHandler.handleWarningMessage(
                                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration,
                                    "The 'include-user-workspace' option to collect resources from 'My Workspace' in "
                                            + "Power BI is not supported with service principal authentication, "
                                            + "unless 'all-workspaces-and-apps' is used."));
                        }
                    } else {
                        // A null group stands for the signed-in user's own workspace. The null
                        // dataflow map and connection cache are never read on this path because
                        // collectDatasets tests the group for null before it touches them.
                        collectWorkspace(config, tenantId, null, null, null, null);
                    }
                }
                // Lists the workspaces the credentials can see. Everything from here on operates
                // on this list filtered by the include and exclude patterns.
                Groups groups = api.getGroups();
                if (groups != null && groups.getValue().length > 0) {
                    // Both pattern lists are copied into sets, which drops duplicates and lets the
                    // included set be changed below without changing the configuration.
                    final Set<String> excludedWorkspaceNames = new HashSet<>(config.getExcludedWorkspaceNames());
                    final Set<String> includedWorkspaceNames = new HashSet<>(config.getIncludedWorkspaceNames());
                    // Keeps only the workspaces that shouldIncludeWorkspace accepts; the order of
                    // the remaining groups is the order the API returned.
                    List<Group> filteredWorkspaces = Arrays.stream(groups.getValue())
                            .filter(group -> shouldIncludeWorkspace(config, includedWorkspaceNames, excludedWorkspaceNames,
                                    group.getName()))
                            .toList();
                    // Include patterns take precedence over exclude patterns, so the exclusions
                    // are reported as ignored and only the matched and unmatched include patterns
                    // are logged.
                    if (!includedWorkspaceNames.isEmpty()) {
                        includeExcludeWarningMessage(excludedWorkspaceNames);
                        log.info(logMessageHandler.handleCollectorStatusMessage(
                                "Including PowerBI workspaces matching the following expressions: "
                                        + String.join(", ", includedWorkspaceNames)));
                        // Removes every include pattern that matched at least one kept workspace,
                        // so what remains are the patterns with no match. For example, with
                        // includes {"Sales.*", "HR"} and kept workspace "Sales EU", only "HR"
                        // remains and is reported.
                        filteredWorkspaces.stream()
                                .map(Group::getName)
                                .forEach(name -> includedWorkspaceNames.removeIf(pattern -> Pattern.matches(pattern, name)));
                        if (!includedWorkspaceNames.isEmpty()) {
                            log.info(logMessageHandler.handleInfoMessage(
                                    "The following included names or expressions did not have a match for the available "
                                            + "workspaces: " + String.join(", ", includedWorkspaceNames)));
                        }
                    } else if (!excludedWorkspaceNames.isEmpty()) {
                        log.info(logMessageHandler.handleCollectorStatusMessage(
                                "Excluding PowerBI workspaces matching the following expressions: "
                                        + String.join(", ", excludedWorkspaceNames)));
                    }

                    // Only an informational notice; the actual exclusion of personal workspaces
                    // happens in shouldIncludeWorkspace.
                    if (config.isCatalogAllWorkspacesAndApps() && !config.isIncludeUsersWorkspace()) {
                        log.info(logMessageHandler.handleInfoMessage("Automatically excluding workspaces with the "
                                + "name \"My Workspace\" and \"PersonalWorkspace <User>\". To include these, use the "
                                + "--include-user-workspace option."));
                    }

                    // now handle the workspaces and their resources
                    final Map<String, DataflowInfo> allDataflows = new HashMap<>();
                    // One DatabaseInfo per host, port and database name for the whole run, so a
                    // database used by tables in several workspaces is cataloged once and shares
                    // one resource.
                    final Map<DatabaseResourceKey, DatabaseInfo> collectedDatabases = new HashMap<>();
                    // Connections opened while resolving SQL lineage are kept here and reused by
                    // every workspace until the cache is closed after the workspace pass.
                    DatabaseConnectionCache connectionCache = new DatabaseConnectionCache(getEventReporter());

                    // First pass. Every dataflow of every kept workspace is collected before any
                    // dataset, because a dataset in one workspace can import from a dataflow in
                    // another, and its lineage needs that dataflow's summary to be present in
                    // allDataflows.
                    filteredWorkspaces.forEach(group -> {
                        log.info(logMessageHandler.handleCollectorStatusMessage(
                                "Cataloging dataflows for workspace " + group.getName()));
                        allDataflows.putAll(collectDataflows(config, tenantId, group, connectionCache, collectedDatabases));
                    });

                    //populate dataflow table columns from dependent dataflow if needed
                    resolveDependentDataflowColumns(config, tenantId, allDataflows);

                    // Second pass, which collects reports, dashboards and datasets for each kept
                    // workspace in the filtered order.
                    filteredWorkspaces.forEach(group -> {
                        log.info(logMessageHandler.handleCollectorStatusMessage(
                                "Cataloging workspace " + group.getName() + " (" + group.getId() + ")"));
                        collectWorkspace(config, tenantId, allDataflows, connectionCache, collectedDatabases, group);
                    });

                    //close the cached database connections
                    connectionCache.close();
                    //computing workspace to App associations
                    collectApps(config, tenantId, filteredWorkspaces);
                } else {
                    // A null or empty workspace list only logs a warning. The run then ends
                    // without an exception, and only the user workspace, if it was collected, is
                    // in the catalog.
                    log.warn(logMessageHandler.handleWarningMessage(
                            KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration,
                            "No workspaces were found. The credentials used may not have access to workspaces, "
                                    + "or an error occurred retrieving the workspaces.",
                            "See the log for more information."));
                }
            } else {
                log.warn(logMessageHandler.handleWarningMessage(
                        KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Authentication,
                        "No tenant id was provided and the tenant id could not be retrieved from the Microsoft Graph API. "
                                + "Please provide a tenant id in the configuration or ensure the service principal "
                                + "has access to the Microsoft Graph API.",
                        "Ensure credentials are valid and the correct permissions are assigned to the user to "
                                + "access the Microsoft Graph API."));
                throw new CollectorException("Error authenticating to Microsoft Graph API");
            }
        } else {
            throw new CollectorException("Error authenticating to REST API at PowerBI");
        }
    }

    /**
     * Decides for one workspace name whether it is kept. Personal workspaces are dropped first
     * when all workspaces are cataloged without the user workspace option. Include patterns, when
     * any are given, then decide on their own and can even bring back a personal workspace.
     * Exclude patterns run only when there are no include patterns and the workspace is still
     * kept. Matching is by whole name, so "Sales" does not match "Sales EU" while "Sales.*" does,
     * and a malformed pattern throws PatternSyntaxException.
     */
    private boolean shouldIncludeWorkspace(PowerBiCollectorConfig config, Set<String> includedWorkspaceNames,
                                           Set<String> excludedWorkspaceNames, String groupName) {
        boolean includeWorkspace = true;
        if (!config.isIncludeUsersWorkspace() && config.isCatalogAllWorkspacesAndApps()) {
            includeWorkspace = Arrays.stream(PERSONAL_WORKSPACE_EXPRESSIONS)
                    .noneMatch(pattern -> Pattern.matches(pattern, groupName));
        }
        // The assignment overwrites the personal workspace result. For example, include {"My
        // workspace"} with all workspaces on keeps "My workspace" even though the first check
        // rejected it.
        if (!includedWorkspaceNames.isEmpty()) {
            includeWorkspace = includedWorkspaceNames.stream().anyMatch(
                    pattern -> Pattern.matches(pattern, groupName));
        } else if (!excludedWorkspaceNames.isEmpty() && includeWorkspace) {
            includeWorkspace = excludedWorkspaceNames.stream().noneMatch(
                    pattern -> Pattern.matches(pattern, groupName));
        }
        return includeWorkspace;
    }

    /**
     * Builds and authenticates only the clients that are still missing, so dryRun and
     * collectDetail share it and injected test clients are left alone. The authentication API is
     * created first because both the REST client's token supplier and the Graph client's supplier
     * are made from it.
     */
    private void initializeApis(PowerBiCollectorConfig config) {
        if (authenticationApi == null) {
            // authentication is required for both APIs, and both are used for a complete run, so authenticate both
            // in this step
            authenticationApi = new PowerBIAuthenticationApi(powerbiApiResourceUrlBase, config.getMaxRetries(),
                    config.getRetryDelay(), logMessageHandler);
        }
        if (api == null) {
            // The token supplier is built from the authentication API and the configuration;
            // authenticate is called straight away, so a credential problem shows up as a null
            // token before any data is requested.
            api = AbstractPowerBIApi.getPowerBIApiInstance(powerbiApiEndpointUrlBase,
                    PowerBIAuthenticationApi.getDefaultAuthenticationTokenSupplierFor(authenticationApi, config),
                    config, logMessageHandler);
            api.authenticate();
        }
        // The health check runs only when a token was obtained; without one, the callers report
        // the authentication failure themselves.
        if (api.getAuthenticationToken() != null) {
            api.runHealthCheck(api.getApiHealthCheck());
        }
        // The Graph client is needed only to look up the tenant id, so it is built only when the
        // configuration has no tenant id and no client was injected.
        if (config.getTenantId() == null && graphApi == null) {
            // On each call the supplier asks the authentication API for a Graph token and turns it
            // into a bearer header. A null token yields a null header rather than an exception.
            Supplier<String> graphApiTokenSupplier = () -> {
                String token = authenticationApi.getGraphAuthenticationToken(config);
                return token != null ? AbstractApi.createBearerAuthHeader(token) : null;
            };
            graphApi = new MicrosoftGraphApi(
                    graphApiTokenSupplier,
                    config.getMaxRetries(), config.getRetryDelay(), logMessageHandler);

            graphApi.authenticate();
            graphApi.runHealthCheck(graphApi.getApiHealthCheck());
        }
    }

    @Override
    protected void dryRun(PowerBiCollectorConfig config) {
        // Any exception inside, including the CollectorExceptions thrown here, is logged and
        // rethrown with a "Dry Run failed." prefix, so callers always get a CollectorException.
        try {
            try {
                initializeApis(config);
            } catch (CollectorException e) {
                // Any health check failure during client setup is reported with one generic
                // message that does not say which API failed.
                throw new CollectorException("Health check failed, one or more of the APIs was not responding properly.");
            }
            if (api.getAuthenticationToken() == null) {
                throw new CollectorException("Error authenticating to REST API at PowerBI. Authentication token not available");
            }
            // Tenant id resolution is the same as in collectDetail, so a dry run fails for the
            // same missing tenant id that would stop a real run.
            String tenantId = config.getTenantId() == null && graphApi != null ? graphApi.getTenantId()
                    : config.getTenantId();
            if (tenantId == null) {
                throw new CollectorException("Error authenticating to Microsoft Graph API. Tenant id not found");
            }
            Groups groups = api.getGroups();
            // Only the first workspace is scanned, just enough to show that the read-only admin
            // scan API answers. A null scan result is taken to mean missing admin permissions.
            if (groups != null && groups.getValue().length > 0) {
                List<String> workspaceNames = Arrays.stream(groups.getValue()).map(Group::getName).toList();
                log.info(logMessageHandler.handleInfoMessage("Workspaces in this PowerBI account " + workspaceNames));
                log.info(logMessageHandler.handleCollectorStatusMessage(
                        "Fetching metadata for the workspace " +  " : " + groups.getValue()[0].getName()));
                WorkspaceInfo workspaceInfo = api.getMetadataForWorkspace(groups.getValue()[0].getId());
                if (workspaceInfo == null) {
                    throw new CollectorException("You do not have sufficient permissions to access read-only admin apis");
                }
                // Lists dataset names per scanned workspace only to show what a real run would
                // find; nothing is written to the catalog.
                for (WorkspaceInfoGroup infoGroup : workspaceInfo.getWorkspaces()) {
                    if (infoGroup.getDatasets() != null) {
                        List<String> datasetNames = Arrays.stream(infoGroup.getDatasets()).map(WorkspaceInfoDataset::getName).toList();
                        log.info(logMessageHandler.handleInfoMessage("Datasets in the workspace " + datasetNames));
                    }
                }
                log.info(logMessageHandler.handleCollectorStatusMessage("Connection to PowerBI was successfully established"));
            } else {
                log.warn(logMessageHandler.handleWarningMessage(
                        KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration,
                        "No workspaces were found. The credentials used may not have access to workspaces, or an error occurred retrieving the workspaces.",
                        "See the log for more information."));
            }
        } catch (Exception ex) {
            log.error(logMessageHandler.handleErrorMessage("Dry Run failed.", ex), ex);
            throw new CollectorException("Dry Run failed. " + ex.getMessage(), ex);
        }
    }

    /**
     * Collects one workspace. A null group is the user's own workspace: no workspace resource is
     * written, and the list calls receive a null group so they read that workspace instead.
     */
    private void collectWorkspace(PowerBiCollectorConfig config, String tenantId, Map<String, DataflowInfo> allDataflows,
                                  DatabaseConnectionCache connectionCache,
                                  Map<DatabaseResourceKey, DatabaseInfo> collectedDatabases,
                                  Group group) {
        if (group != null) {
            // A group without an id yields a null resource, and adding a description to it is left
            // to addNullableStringLiteralToModel.
            Resource workspaceResource = collectPowerBIObject(config, tenantId, group, PowerBiKosTerms.PowerBIWorkspace);
            addNullableStringLiteralToModel(workspaceResource, KosTerms.description, group.getDescription());
        }
        // Reports, dashboards and datasets each coin the workspace resource themselves, so the
        // workspace links they add do not depend on the resource written above.
        collectReports(config, tenantId, group);
        collectDashboards(config, tenantId, group);
        collectDatasets(config, tenantId, group, allDataflows, connectionCache, collectedDatabases);
    }

    /**
     * Two paths. With a service principal and without all workspaces and apps, the admin API lists
     * the apps and an app is kept only if its workspace is among the filtered ones. Otherwise
     * every app the main client returns is cataloged, and a workspace link is added only when its
     * workspace was kept.
     */
    private void collectApps(PowerBiCollectorConfig config, String tenantId, List<Group> filteredWorkspaces) {
        if (config.isUseServicePrincipalAuthentication() && !config.isCatalogAllWorkspacesAndApps()) {
            if (filteredWorkspaces != null && !filteredWorkspaces.isEmpty()) {
                log.info(logMessageHandler.handleInfoMessage("Collecting metadata from the PowerBI tenant with a Service" +
                        " Principal via --azure-clientid, --azure-secret and --azure-tenantid. Filtering apps based on associated workspaces."));
                // Reuses the main client when it already is the admin implementation; otherwise a
                // separate admin client is built with the same token supplier.
                AbstractPowerBIApi powerBIApi = !(api instanceof PowerBIAdminApi) ?
                        AbstractPowerBIApi.getPowerBIAdminApiInstance(powerbiApiEndpointUrlBase,
                                PowerBIAuthenticationApi.getDefaultAuthenticationTokenSupplierFor(authenticationApi, config),
                                config, logMessageHandler) : api;
                // The null check covers the case where no admin client could be built; then no
                // apps are collected on this path.
                if (powerBIApi != null) {
                    Apps apps = powerBIApi.getApps();
                    if (apps != null && apps.getValue() != null) {
                        for (App app : apps.getValue()) {
                            filterAppsByWorkspace(config, tenantId, filteredWorkspaces, app, powerBIApi);
                        }
                    }
                }
            }
        } else {
            Apps apps = api.getApps();
            if (apps != null && apps.getValue() != null) {
                for (App app : apps.getValue()) {
                    catalogApp(config, tenantId, filteredWorkspaces, app);
                }
            }
        }
    }

    /**
     * Finds the first kept workspace whose id equals the app's workspace id; an app whose
     * workspace was filtered out is skipped entirely. The workspace's dashboards and reports are
     * read through the admin API and narrowed to this app by their app id in
     * collectAppChildResources.
     */
    private void filterAppsByWorkspace(PowerBiCollectorConfig config, String tenantId, List<Group> filteredWorkspaces,
                                       App app, AbstractPowerBIApi powerBIApi) {
        filteredWorkspaces.stream()
                .filter(group -> group.getId().equals(app.getWorkspaceId()))
                .findFirst()
                .ifPresent(group -> {
                    Resource groupResource = collectPowerBIObject(config, tenantId, group,
                            PowerBiKosTerms.PowerBIWorkspace);
                    Resource appResource = collectPowerBIObject(config, tenantId, app, PowerBiKosTerms.PowerBIApp);
                    addNullableStringLiteralToModel(appResource, KosTerms.description, app.getDescription());
                    if (groupResource != null && appResource != null) {
                        catalogModel.add(appResource, PowerBiKosTerms.isAssociatedWith, groupResource);
                    }
                    // Children are fetched only when the app itself has an id, since without a
                    // resource there is nothing to attach them to.
                    if (appResource != null) {
                        Dashboards dashboardsInGroup = powerBIApi.getDashboardsInGroupAsAdmin(group.getId());
                        Reports reportsInGroup = powerBIApi.getReportsInGroupAsAdmin(group.getId());
                        collectAppChildResources(config, tenantId, app, appResource, dashboardsInGroup, reportsInGroup,
                                group, powerBIApi);
                    }
                });
    }

    /**
     * Every app is cataloged and its dashboards and reports are read through the app endpoints,
     * whether or not its workspace was kept; only the workspace link depends on the filtered list.
     */
    private void catalogApp(PowerBiCollectorConfig config, String tenantId, List<Group> filteredWorkspaces, App app) {
        Resource appResource = collectPowerBIObject(config, tenantId, app, PowerBiKosTerms.PowerBIApp);
        addNullableStringLiteralToModel(appResource, KosTerms.description, app.getDescription());
        if (appResource != null) {
            collectAppChildResources(config, tenantId, app, appResource);
        }
        // The workspace resource is coined again here; collectPowerBIObject adds no second record
        // when the workspace was already cataloged.
        if (filteredWorkspaces != null && !filteredWorkspaces.isEmpty()) {
            filteredWorkspaces.stream()
                    .filter(group -> group.getId().equals(app.getWorkspaceId()))
                    .findFirst()
                    .ifPresent(group -> {
                        Resource groupResource = collectPowerBIObject(config, tenantId, group,
                                PowerBiKosTerms.PowerBIWorkspace);
                        if (groupResource != null && appResource != null) {
                            catalogModel.add(appResource, PowerBiKosTerms.isAssociatedWith, groupResource);
                        }
                    });
        }
    }

    /**
     * Admin-path overload that takes whole-workspace dashboard and report lists and keeps only the
     * entries whose app id equals this app's id. Items with a null app id are skipped.
     */
    private void collectAppChildResources(PowerBiCollectorConfig config, String tenantId, App app,
                                          Resource appResource, Dashboards dashboardsInGroup,
                                          Reports reportsInGroup, Group group,
                                          AbstractPowerBIApi powerBIApi) {
        if (dashboardsInGroup != null && dashboardsInGroup.getValue() != null) {
            // Every dashboard whose app id matches is taken. The admin API is passed on
            // so that the dashboard's tiles are also read through it.
            Arrays.stream(dashboardsInGroup.getValue())
                    .filter(dashboard -> dashboard.getAppId() != null && dashboard.getAppId().equals(app.getId()))
                    .forEach(dashboard -> {
                        Resource dashboardResource = collectDashboard(config, tenantId, null, dashboard, powerBIApi);
                        if (dashboardResource != null) {
                            // the app association is made from the dashboard's app id
                            getCatalogModel().add(appResource, KosTerms.hasMemberAnalyticalResource, dashboardResource);
                        }
                    });
        }
        if (reportsInGroup != null && reportsInGroup.getValue() != null) {
            // Likewise every matching report is taken. The group is passed so that pages
            // and the preview image are requested for that workspace.
            Arrays.stream(reportsInGroup.getValue())
                    .filter(report -> report.getAppId() != null && report.getAppId().equals(app.getId()))
                    .forEach(report -> {
                        Resource reportResource = collectReport(config, tenantId, group, report);
                        if (reportResource != null) {
                            // the app association is made from the report's app id
                            getCatalogModel().add(appResource, KosTerms.hasMemberAnalyticalResource, reportResource);
                        }
                    });
        }
    }

    /**
     * App-endpoint overload for the non-admin path. The group passed on is null, so tiles, pages
     * and preview images are requested without a workspace id.
     */
    private void collectAppChildResources(PowerBiCollectorConfig config, String tenantId, App app,
                                          Resource appResource) {
        Dashboards appDashboards = api.getDashboardsInApp(app);
        if (appDashboards != null && appDashboards.getValue() != null) {
            for (Dashboard dashboard : appDashboards.getValue()) {
                Resource dashboardResource = collectDashboard(config, tenantId, null, dashboard, null);
                if (dashboardResource != null) {
                    getCatalogModel().add(appResource, KosTerms.hasMemberAnalyticalResource, dashboardResource);
                }
            }
        }
        Reports appReports = api.getReportsInApp(app);
        if (appReports != null && appReports.getValue() != null) {
            for (Report report : appReports.getValue()) {
                Resource reportResource = collectReport(config, tenantId, null, report);
                if (reportResource != null) {
                    getCatalogModel().add(appResource, KosTerms.hasMemberAnalyticalResource, reportResource);
                }
            }
        }
    }

    /**
     * Cataloging PowerBI datasets along with tables and columns involved
     *
     * @param config          - input argument to the collector
     * @param tenantId        - Tenant Id
     * @param group           - PowerBI Workspace object
     * @param dataflowInfo    - Mapping of Workspace and dataflow
     * @param connectionCache - object that contains cached database connections and metadata
     * @param collectedDatabases - contains resources for database dbs along with collected db connection
     */
    void collectDatasets(PowerBiCollectorConfig config, String tenantId,
                         Group group, Map<String, DataflowInfo> dataflowInfo,
                         DatabaseConnectionCache connectionCache,
                         Map<DatabaseResourceKey, DatabaseInfo> collectedDatabases) {
        // Lists datasets through the regular API whether or not the scan succeeds. The scan path
        // below uses the list only to add descriptions and web URLs.
        Datasets datasets = api.getDatasetsInGroup(group);
        boolean collectedDatasets = false;
        // Scan path. When the admin scan returns workspace details, collectDatasourceConnections
        // writes datasets with tables, columns, measures and lineage, and this method only adds
        // descriptions and web URLs from the regular list onto the same dataset IRIs.
        if (group != null && group.getId() != null) {
            WorkspaceInfo workspaceMetadata = api.getMetadataForWorkspace(group.getId());
            if (workspaceMetadata != null) {
                if (workspaceMetadata.getWorkspaces() != null) {
                    collectDatasourceConnections(config, tenantId, group, dataflowInfo, connectionCache,
                            collectedDatabases, workspaceMetadata);
                    if (datasets != null && datasets.getValue() != null) {
                        Arrays.stream(datasets.getValue())
                                .forEach(dataset1 -> {
                                    Resource datasetResource1 =
                                            getMint(config.getIriBase()).coinPowerBIObjectUri(config.getContext(),
                                                    config.getSubContext(), tenantId,
                                                    dataset1.getId(),
                                                    dataset1.getType());
                                    addNullableStringLiteralToModel(datasetResource1, KosTerms.description,
                                            dataset1.getDescription());
                                    collectUrlProperty(datasetResource1, "dataset", dataset1.getId(),
                                            KosTerms.externalUrl, dataset1.getWebUrl());
                                });
                    }
                    // Set only when the scan returned workspace details. A null scan result or a
                    // scan without workspaces leaves it false, so the limited fallback below runs.
                    collectedDatasets = true;
                } else {
                    log.warn(logMessageHandler.handleWarningMessage(
                            KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                            "Unable to retrieve table source metadata for workspace " + group.getName()
                                    + " (" + group.getId() + "), the metadata scan results from PowerBI are missing workspace "
                                    + "information. Unable to harvest lineage for this workspace.",
                            "See the log for more information."));
                    // will fall through to using the limited data returned normally
                }
            }
        }

        // Fallback path. Datasets come from the regular list and data sources from a separate
        // per-dataset call, but no tables, columns or lineage are written.
        if (!collectedDatasets && datasets != null && datasets.getValue() != null) {
            // Coined once before the loop; it is null for the user workspace, so those datasets
            // get no workspace link.
            Resource groupResource = group == null ? null
                    : collectPowerBIObject(config, tenantId, group, PowerBiKosTerms.PowerBIWorkspace);
            for (Dataset dataset : datasets.getValue()) {
                Resource datasetResource;
                datasetResource = collectPowerBIObject(config, tenantId, dataset, PowerBiKosTerms.PowerBIDataset);
                addNullableStringLiteralToModel(datasetResource, KosTerms.description, dataset.getDescription());
                if (datasetResource != null) {
                    if (groupResource != null) {
                        catalogModel.add(groupResource, PowerBiKosTerms.hasDataset, datasetResource);
                    }
                    collectUrlProperty(datasetResource, "dataset", dataset.getId(), KosTerms.externalUrl, dataset.getWebUrl());

                    // A null group id asks for the data sources of the dataset in the user's own
                    // workspace.
                    Datasources datasources = api.getDatasources(group != null ? group.getId()
                            : null, dataset.getId());
                    if (datasources != null && datasources.getValue() != null) {
                        for (Datasource datasource : datasources.getValue()) {

                            String datasourceId = datasource.getDatasourceId();
                            // A data source without an id cannot be coined, so it is reported and
                            // skipped rather than linked.
                            if(datasourceId!=null) {
                                Resource datasourceResource = collectDataSource(config, tenantId, datasource);

                                getCatalogModel().add(datasetResource, PowerBiKosTerms.hasDataSource, datasourceResource);
                            } else {
                                log.warn(logMessageHandler.handleWarningMessage("A datasource for dataset " + dataset.getName() + "(" + dataset.getId() + ")" + " has a null ID. This datasource will not be written to the catalog: " + datasource.getName()));
                            }
                        }
                    }
                }

            }
        }
        // dataflowInfo is the map for all kept workspaces, so a dataflow in any workspace is
        // enough to trigger the call. A null group never reaches the map check because the group
        // test comes first.
        if (group != null && !dataflowInfo.isEmpty() && datasets != null && datasets.getValue() != null
                && datasets.getValue().length > 0) {
            DatasetDataflowLinks datasetDataflowLinks = api.getDatasetDataflowLinks(group.getId());
            if (datasetDataflowLinks != null && datasetDataflowLinks.getValue() != null) {
                // Both IRIs are coined directly from the link's object ids without creating
                // records, so the link may point at a dataflow in a workspace that was not
                // cataloged.
                Arrays.stream(datasetDataflowLinks.getValue()).forEach(dataflowUsage -> {
                    Resource datasetResource1 =
                            getMint(config.getIriBase()).coinPowerBIObjectUri(config.getContext(),
                                    config.getSubContext(), tenantId,
                                    dataflowUsage.getDatasetObjectId(),
                                    PowerBIObjectType.Dataset);
                    Resource dataflowResource =
                            getMint(config.getIriBase()).coinPowerBIObjectUri(config.getContext(), config.getSubContext(), tenantId,
                                    dataflowUsage.getDataflowObjectId(),
                                    PowerBIObjectType.Dataflow);
                    getCatalogModel().add(datasetResource1, PowerBiKosTerms.importsDataFrom, dataflowResource);
                });
            }
        }
    }

    /**
     * Collecting datasource along with its connection details like server, database information
     * @param config contains configuration information
     * @param tenantId tenant id
     * @param datasource datasource object
     * @return datasource specific resource object
     */
    private Resource collectDataSource(PowerBiCollectorConfig config, String tenantId, Datasource datasource) {
        // Collects a data source once and returns its IRI on every call. The IRI depends only on
        // the data source id, so the same data source reached from datasets, dataflows and scans
        // ends up as one resource.
        Resource datasourceResource = getMint(config.getIriBase())
                .coinPowerBIObjectUri(config.getContext(), config.getSubContext(), tenantId, datasource.getDatasourceId(), PowerBIObjectType.Datasource);
        // The presence of any rdf:type statement marks the data source as already collected. It
        // also guards the connection attributes, which are blank nodes and would be duplicated on
        // every call without this check.
        if (!catalogModel.contains(datasourceResource, RDF.type)) {
            Resource datasourceRecordResource = getMint(config.getIriBase()).coinPowerBIObjectRecordUri(config.getCatalogName(), config.getContext(),
                    config.getSubContext(), tenantId, datasource.getDatasourceId(),
                    PowerBIObjectType.Datasource);
            createCatalogRecord(datasourceRecordResource, datasourceResource);
            getCatalogModel().add(datasourceResource, KosTerms.localId, datasource.getDatasourceId());
            // Falls back to the data source type as the title when the name is null, so unnamed
            // sources still show a readable label.
            addNullableStringLiteralToModel(datasourceResource, KosTerms.title,
                    datasource.getName() != null ? datasource.getName() : datasource.getDatasourceType());
            getCatalogModel().add(datasourceResource, RDF.type, PowerBiKosTerms.PowerBIDataSource);
            addNullableStringLiteralToModel(datasourceResource, PowerBiKosTerms.dataSourceType, datasource.getDatasourceType());
            //connection details like host/server, database etc
            if (datasource.getConnectionDetails() != null) {
                // Each connection detail entry, such as a server or database key and its value,
                // becomes its own blank node with a name and a value, linked from the data source.
                datasource.getConnectionDetails().forEach((key, value) -> {
                    Resource connectionAttributeResource = catalogModel.createResource();
                    catalogModel.add(datasourceResource, PowerBiKosTerms.hasDataSourceConnectionAttribute, connectionAttributeResource);
                    addNullableStringLiteralToModel(connectionAttributeResource, PowerBiKosTerms.attributeName, key);
                    addNullableStringLiteralToModel(connectionAttributeResource, PowerBiKosTerms.attributeValue, value);
                    catalogModel.add(connectionAttributeResource, RDF.type, PowerBiKosTerms.PowerBIDataSourceConnectionAttribute);
                });
            }
        }
        return datasourceResource;
    }

    /**
     * Collecting dataflows objects along with tables and columns information
     * @param config contains configuration information
     * @param tenantId tenant id
     * @param group PowerBI Workspace object
     *
     * @return map contains group and dataflow ids as a key and dataflow specific summary like tables and columns of dataflow, dependent dataflow
     */
    private Map<String, DataflowInfo> collectDataflows(PowerBiCollectorConfig config,
                                                       String tenantId,
                                                       Group group,
                                                       DatabaseConnectionCache connectionCache,
                                                       Map<DatabaseResourceKey, DatabaseInfo> collectedDatabases) {
        // Keyed as "workspaceId/dataflowId"; resolveDataflowTableDependency and
        // resolveSourceColumnsFromParsedExpression look dataflows up with keys in the same format.
        Map<String, DataflowInfo> dataflowSummaries = new HashMap<>();
        if (group != null) {
            Dataflows dataflows = api.getDataflowsInGroup(group.getId());
            if (dataflows != null && dataflows.getValue() != null) {
                Arrays.stream(dataflows.getValue()).forEach(dataflow -> {
                    DataflowInfo dataflowInfo = collectDataflow(config, tenantId, group, connectionCache, collectedDatabases, dataflow);
                    // A null summary, returned when the dataflow has no id or no definition was
                    // returned, is left out, so later lookups treat that dataflow as unknown.
                    if (dataflowInfo != null) {
                        dataflowSummaries.put(group.getId() + "/" + dataflow.getId(), dataflowInfo);
                    }
                });
            } else if (dataflows == null) {
                String type = config.isUseServicePrincipalAuthentication() ? "Service Principal" : "User";
                String message = "No dataflows were found for workspace {}. If this is unexpected, note "
                        + "that the dataflows API requires the {} to be added to the workspace with at "
                        + "least Contributer access, unless the --all-workspaces-and-apps option is used.";
                if (!config.isUseServicePrincipalAuthentication()) {
                    message += " Also ensure the App registration has at least "
                            + "Dataflow.Read.All permissions assigned in API permissions.";
                }
                log.debug(message, group.getName(), type);
            }
        }
        return dataflowSummaries;
    }

    /**
     * @param config arguments upon invoking collector
     * @param tenantId tenant id
     * @param group PowerBI workspace object
     * @param connectionCache object that contains cached database connections and metadata
     * @param collectedDatabases for db based dataflow, it contains resources for database dbs along with collected db connection
     * @param dataflow represents a PowerBI dataflow object
     * @return dataflow specific summary like tables and columns info
     */
    private DataflowInfo collectDataflow(PowerBiCollectorConfig config, String tenantId, Group group, DatabaseConnectionCache connectionCache, Map<DatabaseResourceKey, DatabaseInfo> collectedDatabases, Dataflow dataflow) {
        log.info(logMessageHandler.handleCollectorStatusMessage(
                "Cataloging dataflow " + dataflow.getName()));
        DataflowInfo dataflowInfo = null;
        // A dataflow without an id yields a null resource, and then nothing else is collected and
        // null is returned.
        Resource dataflowResource = collectPowerBIObject(config, tenantId, dataflow, PowerBiKosTerms.PowerBIDataflow);
        if (dataflowResource != null) {
            Resource groupResource = collectPowerBIObject(config, tenantId, group, PowerBiKosTerms.PowerBIWorkspace);
            if (groupResource != null) {
                catalogModel.add(groupResource, PowerBiKosTerms.hasDataflow, dataflowResource);
            }
            addNullableStringLiteralToModel(dataflowResource, KosTerms.description, dataflow.getDescription());
            // Without a definition there are no tables or summary, but the data sources below are
            // still collected and null is returned.
            DataflowDefinition definition = api.getDataflow(group.getId(), dataflow.getId());
            if (definition != null) {
                // The dataflow id is stored on the definition before the summary is built from it;
                // the dependency resolution later reads the summary's dataflow id to coin the
                // child dataflow IRI.
                definition.setDataflowId(dataflow.getId());
                addNullableZonedDateTimeLiteralToModel(dataflowResource, KosTerms.lastModified, definition.getModifiedTime());
                // The summary holds the tables, columns, query expressions, parameters and table
                // dependencies parsed from the definition, and it is what goes into the shared
                // dataflow map.
                dataflowInfo = definition.getDataflowSummaryInfo(config, logMessageHandler);
                collectDataflowTables(config, tenantId, connectionCache, collectedDatabases, dataflow.getId(), dataflowResource, dataflowInfo);
            }
            // Data sources are read through a separate call, and those without an id are skipped
            // silently.
            Datasources dataflowDatasources = api.getDataflowDatasources(group.getId(), dataflow.getId());
            if (dataflowDatasources != null && dataflowDatasources.getValue() != null) {
                Arrays.stream(dataflowDatasources.getValue()).forEach(datasource -> {
                    String datasourceId = datasource.getDatasourceId();
                    if(datasourceId!=null) {
                        Resource datasourceResource = collectDataSource(config, tenantId, datasource);
                        getCatalogModel().add(dataflowResource, PowerBiKosTerms.hasDataSource, datasourceResource);
                    }
                });
            }
        }
        return dataflowInfo;
    }

    /**
     * Collecting dataflow based tables and linked to depended dataflow if any. It also computes source object
     * @param config arguments upon invoking collector
     * @param tenantId tenant id
     * @param connectionCache object that contains cached database connections and metadata
     * @param collectedDatabases contains resources for database dbs along with collected db connection
     * @param dataflowId dataflow id/object id
     * @param dataflowResource dataflow specific resource
     * @param dataflowInfo dataflow specific summary like tables and columns, sources, expressions etc.
     */
    @VisibleForTesting
    void collectDataflowTables(PowerBiCollectorConfig config, String tenantId, DatabaseConnectionCache connectionCache,
                               Map<DatabaseResourceKey, DatabaseInfo> collectedDatabases, String dataflowId,
                               Resource dataflowResource, DataflowInfo dataflowInfo) {
        // Writes each named table of a dataflow summary with its columns, then tries to find the
        // table's source. A table with a parsed source expression gets source, parameter and merge
        // or custom column lineage; a table without one only gets a warning, unless it depends on
        // another dataflow or the expression was too long.
        dataflowInfo.getDataflowTables().values().forEach(table -> {
            if (!StringUtils.isEmpty(table.getName())) {
                Resource tableResource = collectPowerBITable(config, tenantId, dataflowId, table.getName());

                addNullableStringLiteralToModel(tableResource, KosTerms.description, table.getDescription());

                if (table.getColumns() != null) {
                    // Column resources by column name; the lineage steps below use it to find the
                    // Power BI column a parsed source column maps to.
                    Map<String, Resource> tableColumnResources = new HashMap<>();
                    Arrays.stream(table.getColumns()).forEach(attributeColumn -> {
                        if (attributeColumn.getName() != null) {
                            Resource columnResource = collectPowerBIColumn(config, tenantId, dataflowId, table.getName(),
                                    attributeColumn.getName(), attributeColumn.getDataType());
                            tableColumnResources.put(attributeColumn.getName(), columnResource);
                            catalogModel.add(tableResource, KosTerms.hasColumn, columnResource);
                        } else {
                            log.warn(logMessageHandler.handleWarningMessage("A column in table " + table.getName()
                                    + " in Dataflow " + dataflowId + " has a null name coming from the metadata results. "
                                    + "This column will not be written to the catalog."));
                        }
                    });
                    // Looks up the parsed source info for this table by name. A missing entry
                    // sends the table to the warning branch at the end.
                    DataflowQueryExpressions dataflowExpressions = dataflowInfo.getQueryExpressions();
                    DataSourceExpressionInfo tableQueryExpression = dataflowExpressions != null
                            ? dataflowExpressions.getTableSources().get(table.getName())
                            : null;
                    if (tableQueryExpression != null) {
                        if (dataflowInfo.getQueryExpressions() != null) {
                            String tableExpression = dataflowInfo.getQueryExpressions().getTableExpressions()
                                    .get(table.getName());
                            if (tableExpression != null) {
                                // The parameters declared in the dataflow are merged with every
                                // table's full expression keyed by table name, so a source token
                                // naming another query can be replaced with that query's
                                // expression and parsed again. Table expressions are added second,
                                // so on a name clash the table expression wins.
                                Map<String, String> combinedParameters = new HashMap<>();
                                if (dataflowInfo.getQueryExpressions().getParameters() != null) {
                                    combinedParameters.putAll(dataflowInfo.getQueryExpressions().getParameters());
                                }
                                if (dataflowInfo.getQueryExpressions().getTableExpressions() != null) {
                                    combinedParameters.putAll(dataflowInfo.getQueryExpressions().getTableExpressions());
                                }
                                // May return a new info object parsed from the substituted
                                // expression, so later steps must use the returned value.
                                tableQueryExpression = handleSourceAsParameter(table.getName(), tableQueryExpression, tableExpression,
                                        combinedParameters);
                                logUnsupportedOperationsMessages(tableQueryExpression, table.getName(), tableExpression);
                            }
                            // Only the declared parameters are used here, not the table
                            // expressions, so server, database, schema, table and SQL values are
                            // replaced only by parameter values.
                            replaceParameterValues(table.getName(), tableQueryExpression, dataflowInfo.getQueryExpressions().getParameters());
                        }
                        Datasource datasource = new Datasource();
                        datasource.setDatasourceType(tableQueryExpression.getDataSourceType());

                        // Tables built from a join are skipped here; their columns are linked to
                        // the joined table's columns in addSourceColumnsFromMergeOrCustom.
                        if (!tableQueryExpression.isNewTableFromJoin()) {
                            Resource tabularResource = collectSourceAndTable(config, tenantId, dataflowId, tableResource,
                                    connectionCache, collectedDatabases, datasource, tableColumnResources,
                                    tableQueryExpression, table);
                            // A null source means no external source was resolved. The source may
                            // instead be another table of the same dataflow named by the source
                            // token, and then the dataflow id serves as both source parent and
                            // target parent.
                            if (tabularResource == null) {
                                PowerBITable sourceTable = null;
                                if (tableQueryExpression.getOtherSourceToken() != null) {
                                    sourceTable = dataflowInfo.getDataflowTables().get(tableQueryExpression.getOtherSourceToken());
                                    if (sourceTable != null) {
                                        assignTargetColumnsFromSourceColumns(config, tenantId, dataflowId, dataflowId, tableColumnResources,
                                                sourceTable, tableQueryExpression, table);
                                    }
                                }
                                if (sourceTable == null) {
                                    log.warn(logMessageHandler.handleWarningMessage(
                                            KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                                            "Unable to resolve source information for table " + table.getName() + " in Dataflow " + dataflowId
                                                    + " from the source table expression, the source tables and columns "
                                                    + "for this Power BI Table will not be collected. "
                                                    + "This may occur if this source expression is a partial "
                                                    + "parameter and not a table, "
                                                    + "or if the source expression could not be parsed or "
                                                    + "used a currently unsupported source type "
                                                    + "or transformation.")
                                            + " Table source info: " + tableQueryExpression);
                                }
                            }
                        }

                        // Runs for every table with parsed source info, adding custom, merged and
                        // join column lineage on top of whatever source links were made above.
                        addSourceColumnsFromMergeOrCustom(config, tenantId, dataflowId, tableColumnResources, tableQueryExpression, table);
                    } else {
                        // No warning is given for a table linked to another dataflow, which
                        // resolveDependentDataflowColumns handles, or when the expression was too
                        // long, which was already reported.
                        if ((dataflowInfo.getDataflowTableDependencies() == null || !dataflowInfo.getDataflowTableDependencies().containsKey(table.getName()))
                                && !dataflowInfo.isExpressionExceededMaximum()) {
                            log.warn(logMessageHandler.handleWarningMessage(
                                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                                    "Unable to resolve the source table and column information for Power BI table "
                                            + table.getName() + " in dataflow " + dataflowId
                                            + ". The source expression for this table could not be found in the "
                                            + "dataflow expression. There may be a currently unsupported "
                                            + "transformation or source type used in Power BI for this table."));
                        }
                    }
                }
                // The table is linked to its dataflow even when it has no columns or no resolved
                // source.
                catalogModel.add(dataflowResource, KosTerms.hasTable, tableResource);
            } else {
                log.warn(logMessageHandler.handleWarningMessage(
                        KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Other,
                        "A table in Dataflow " + dataflowId + " has a null name coming from the dataflow details results. This table will not be written to the catalog."));
            }
        });
    }

    /**
     * Runs once after all dataflows are collected. It resolves every table-level dependency of
     * every dataflow so that linked tables inherit their upstream columns and column lineage
     * before any dataset reads them.
     */
    private void resolveDependentDataflowColumns(PowerBiCollectorConfig config, String tenantId, Map<String, DataflowInfo> dataflowInfo) {
        dataflowInfo.forEach((id, childDataflow) -> {
            childDataflow.getDataflowTableDependencies().values().forEach(dataflowDependency -> {
                resolveDataflowTableDependency(config, tenantId, dataflowInfo, childDataflow, dataflowDependency);
            });
        });
    }

    /**
     * Resolves one dependency at most once, thanks to the flag, and recurses into the upstream
     * table's own dependency first, so chains resolve upstream to downstream. For example, if C.t
     * reads B.t and B.t reads A.t, resolving C first makes B.t copy A.t's columns, and only then
     * does C.t copy B.t's columns.
     */
    private void resolveDataflowTableDependency(PowerBiCollectorConfig config, String tenantId, Map<String, DataflowInfo> dataflowInfo, DataflowInfo dataflow, DataflowDependentTable dataflowDependency) {
        if (!dataflowDependency.isResolved()) {
            // The flag is set before any recursion, so a cycle between dataflows ends when it
            // returns to an already marked dependency.
            dataflowDependency.setResolved(true);
            // The source model id has to be in the "workspaceId/dataflowId" form used as the key
            // in collectDataflows. An upstream dataflow in a workspace that was not kept is not in
            // the map and gives the warning below.
            DataflowInfo parentInfo = dataflowInfo.get(dataflowDependency.getSourceModelId());
            if (parentInfo != null) {
                Resource parentDataflowResource = getMint(config.getIriBase()).coinPowerBIObjectUri(config.getContext(), config.getSubContext(), tenantId,
                        dataflowDependency.getSourceDataflowId(), PowerBIObjectType.Dataflow);
                Resource childDataflowResource = getMint(config.getIriBase()).coinPowerBIObjectUri(config.getContext(), config.getSubContext(), tenantId,
                        dataflow.getDataflowId(), PowerBIObjectType.Dataflow);
                // The dataflow-level dependency is written even if the upstream table later turns
                // out to be missing.
                catalogModel.add(childDataflowResource, PowerBiKosTerms.isDependentOn, parentDataflowResource);
                if (parentInfo.getDataflowTables().containsKey(dataflowDependency.getSourceTableName())) {
                    if (parentInfo.getDataflowTableDependencies().containsKey(dataflowDependency.getSourceTableName())) {
                        DataflowDependentTable parentDependency = parentInfo.getDataflowTableDependencies()
                                .get(dataflowDependency.getSourceTableName());
                        resolveDataflowTableDependency(config, tenantId, dataflowInfo, parentInfo, parentDependency);
                    }
                    PowerBITable parentTable = parentInfo.getDataflowTables().get(dataflowDependency.getSourceTableName());
                    PowerBITable childTable = dataflow.getDataflowTables().get(dataflowDependency.getTableName());
                    if (parentTable.getColumns() != null) {
                        Arrays.stream(parentTable.getColumns()).forEach(attributeColumn -> {
                            if (attributeColumn.getName() != null) {
                                // Coins the upstream column and a child column with the same name
                                // and data type, then links child to parent, so the downstream
                                // table's columns exist even if its own definition listed none.
                                Resource parentColumnResource = collectPowerBIColumn(config, tenantId,
                                        dataflowDependency.getSourceDataflowId(), dataflowDependency.getSourceTableName(),
                                        attributeColumn.getName(), attributeColumn.getDataType());
                                Resource childColumnResource = collectPowerBIColumn(config, tenantId,
                                        dataflow.getDataflowId(), dataflowDependency.getTableName(),
                                        attributeColumn.getName(), attributeColumn.getDataType());
                                catalogModel.add(childColumnResource, KosTerms.sourcedDataFrom, parentColumnResource);
                                // Coined once per column. The table record is created only on the
                                // first call, but each call links the table to the new column.
                                Resource tableResource = collectPowerBITable(config, tenantId, dataflow.getDataflowId(),
                                        dataflowDependency.getTableName());
                                catalogModel.add(tableResource, KosTerms.hasColumn, childColumnResource);
                            } else {
                                log.warn(logMessageHandler.handleWarningMessage(
                                        KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                                        "A column in table " + parentTable.getName()
                                                + " in Dataflow " + dataflowDependency.getSourceDataflowId()
                                                + " has a null name coming from the metadata results. "
                                                + "This column will not be written to the catalog, "
                                                + "and column lineage for this column will be skipped."));
                            }
                        });
                        // The child table now holds the same column array as the parent table.
                        // Datasets that read this dataflow table later then match their columns
                        // against the inherited names.
                        childTable.setColumns(parentTable.getColumns());
                    }
                } else {
                    log.warn(logMessageHandler.handleWarningMessage(
                            KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                            "Unable to find table in upstream dataflow with workspace/dataflow id "
                                    + dataflowDependency.getSourceModelId() + " and table name "
                                    + dataflowDependency.getSourceTableName() + ", for downstream workspace/dataflow id"
                                    + dataflow.getDataflowId() + " and table name "
                                    + dataflowDependency.getTableName()));
                }
            } else {
                log.warn(logMessageHandler.handleWarningMessage(
                        KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                        "Unable to find upstream dataflow with workspace/dataflow id "
                                + dataflowDependency.getSourceModelId() + ", for downstream workspace/dataflow id"
                                + dataflow.getDataflowId()));
            }
        }
    }

    /**
     * Adds column lineage that comes from transformations rather than from the table source.
     * Custom columns record their formula and the same-table columns they compute from, merged
     * columns point at the joined table's original column, and plain or renamed columns point at
     * their listed source columns. All links stay inside the same parent, the dataflow or dataset
     * id. Nothing is done when unsupported operations were found.
     */
    private void addSourceColumnsFromMergeOrCustom(PowerBiCollectorConfig config, String tenantId,
                                                   String dataflowId,
                                                   Map<String, Resource> tableColumnResources,
                                                   DataSourceExpressionInfo tableQueryExpression,
                                                   PowerBITable table) {
        if (table.getColumns() != null && !tableQueryExpression.unsupportedOperationsDetected()) {
            Arrays.stream(table.getColumns()).forEach(attributeColumn -> {
                if (attributeColumn.getName() != null) {
                    ColumnTransform column = tableQueryExpression.findColumn(attributeColumn.getName());
                    Resource columnResource = tableColumnResources.get(attributeColumn.getName());
                    if (column != null && columnResource != null) {
                        // Custom columns are written only when the parser kept their formula. They
                        // become expression columns whose calculatesValueFrom links point at
                        // columns of the same table under the same parent.
                        if (column.isCustom()) {
                            if (column.getExpression() != null) {
                                if (column.getSourceColumns() != null) {
                                    column.getSourceColumns().forEach(col -> {
                                        Resource sourceColumnResource = getMint(config.getIriBase()).coinPowerBIColumnUri(config.getContext(),
                                                config.getSubContext(), tenantId, dataflowId, table.getName(), col);
                                        catalogModel.add(columnResource, KosTerms.calculatesValueFrom, sourceColumnResource);
                                    });
                                }
                                catalogModel.add(columnResource, RDF.type, KosTerms.ExpressionColumn);
                                catalogModel.add(columnResource, KosTerms.expressionFormula, column.getExpression());
                            }
                        } else if (column.isMerged()) {
                            Resource sourceColumnResource = getMint(config.getIriBase()).coinPowerBIColumnUri(config.getContext(),
                                    config.getSubContext(), tenantId, dataflowId, column.getSourceTable(),
                                    column.getOriginalName());
                            catalogModel.add(columnResource, KosTerms.sourcedDataFrom, sourceColumnResource);
                        } else {
                            if (column.getSourceColumns() != null) {
                                column.getSourceColumns().forEach(col -> {
                                    Resource sourceColumnResource = getMint(config.getIriBase()).coinPowerBIColumnUri(config.getContext(),
                                            config.getSubContext(), tenantId, dataflowId, table.getName(), col);
                                    catalogModel.add(columnResource, KosTerms.sourcedDataFrom, sourceColumnResource);
                                });
                            }
                        }
                    }

                    // For a table built from a join, each column that is not merged or custom,
                    // including columns the parser did not track, is linked to the column with the
                    // same original name in the base table named by the parsed info.
                    if (tableQueryExpression.isNewTableFromJoin()
                            && (column == null || (!column.isMerged() && !column.isCustom()))) {
                        String columnName = column != null ? column.getOriginalName() : attributeColumn.getName();
                        if (columnName != null) {
                            Resource sourceColumnResource = getMint(config.getIriBase())
                                    .coinPowerBIColumnUri(config.getContext(), config.getSubContext(),
                                            tenantId, dataflowId,
                                            tableQueryExpression.getTableName(), columnName);
                            catalogModel.add(columnResource, KosTerms.sourcedDataFrom, sourceColumnResource);
                        } else {
                            log.warn(logMessageHandler.handleWarningMessage(
                                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                                    "A column in table " + table.getName() + " in Dataflow " + dataflowId
                                            + " has a null name coming from the dataflow APIs. This column "
                                            + "will not be written to the catalog, and column lineage "
                                            + "for this column will be skipped."));
                        }
                    }
                } else {
                    log.warn(logMessageHandler.handleWarningMessage(
                            KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                            "A column in table " + table.getName() + " in Dataflow " + dataflowId +
                                    " has a null name coming from the metadata results. "
                                    + "This column will not be written to the catalog and no lineage will be cataloged for the column."));
                }
            });
        }
    }

    /**
     * Cataloging datasource for dataset tables and its corresponding db tables.
     *
     * @param config             argument based on that one can pass to execution
     * @param tenantId           tenant id
     * @param group              PowerBI workspace object
     * @param dataflowInfo       map contains dataflow info that is cataloged  already and used for the reference
     * @param connectionCache    contains connection info
     * @param collectedDatabases for db based reports, it contains resources for database dbs along with collected db connection
     * @param workspaceMetadata  workspace related metadata like reports, dashboards, datasources, lineage details etc
     */
    @VisibleForTesting
    void collectDatasourceConnections(PowerBiCollectorConfig config, String tenantId,
                                      Group group, Map<String, DataflowInfo> dataflowInfo,
                                      DatabaseConnectionCache connectionCache,
                                      Map<DatabaseResourceKey, DatabaseInfo> collectedDatabases,
                                      WorkspaceInfo workspaceMetadata) {
        // Writes the scanned datasets of a workspace with full lineage. The scan's data source
        // instances, both well configured and misconfigured, are collected into two maps shared by
        // every workspace entry in the scan. Each dataset is then collected with its upstream
        // sources and linked to the workspace, and its dependencies on other datasets are
        // recorded.
        Resource groupResource = collectPowerBIObject(config, tenantId, group, PowerBiKosTerms.PowerBIWorkspace);
        if (groupResource != null) {
            // Maps each data source id to the scanned data source and its resource. Tables look
            // their source up here by usage id, and lineage matching scans its values for an
            // identifying info equal to the parsed key.
            Map<String, DataSourceInfo> datasourceInfoByKey = new HashMap<>();
            // Makes sure each data source id is collected only once, even though the top-level
            // instance arrays are added again for every workspace entry in the scan.
            Map<String, Resource> datasourceById = new HashMap<>();
            Arrays.stream(workspaceMetadata.getWorkspaces()).forEach(workspace -> {
                List<Datasource> datasources = new ArrayList<>();
                if (workspaceMetadata.getDatasourceInstances() != null) {
                    datasources.addAll(Arrays.asList(workspaceMetadata.getDatasourceInstances()));
                }
                if (workspaceMetadata.getMisconfiguredDatasourceInstances() != null) {
                    datasources.addAll(Arrays.asList(workspaceMetadata.getMisconfiguredDatasourceInstances()));
                }
                datasources.forEach(dataSource -> {
                    if (dataSource.getDatasourceId() == null) {
                        log.warn(logMessageHandler.handleWarningMessage("A datasource for workspace "
                                + workspace.getId() + " has a null ID. This datasource will not be written to the catalog: " +
                                dataSource.getName()));
                    } else {
                        datasourceById.computeIfAbsent(dataSource.getDatasourceId(), k -> {
                            Resource dataSourceResource = collectDataSource(config, tenantId, dataSource);
                            String key = dataSource.getDatasourceId();
                            if (key != null) {
                                DataSourceInfo info = DataSourceInfo.builder().datasource(dataSource)
                                        .dataSourceResource(dataSourceResource).build();
                                log.debug("Found datasource in scanned table metadata with id " + key +
                                        " and using identifying info for table matches: "
                                        + dataSource.getDataSourceIdentifyingInfo() + " for workspace " +
                                        workspace.getName() + " (" + workspace.getId() + ").");
                                datasourceInfoByKey.put(key, info);
                                // A data source without identifying info is still cataloged and
                                // linked by usage, but it can never match a parsed source key, so
                                // tables reading from it get no source tables through the scanned
                                // path.
                                if (dataSource.getDataSourceIdentifyingInfo() == null) {
                                    log.warn(logMessageHandler.handleWarningMessage("Unable to determine datasource key information for datasource with id "
                                            + dataSource.getDatasourceId() + " and type: \"" + dataSource.getDatasourceType() + "\". "
                                            + "This source may be a currently unsupported type. Datasource details: " + dataSource));
                                }
                            } else {
                                log.warn(logMessageHandler.handleWarningMessage("A datasource had a null id value, this will be skipped"));
                            }
                            return dataSourceResource;
                        });
                    }
                });
                if (workspace.getDatasets() != null) {
                    Arrays.stream(workspace.getDatasets()).forEach(dataset -> {
                        Resource datasetResource = collectDatasetWithUpstreamSources(config, tenantId,
                                datasourceInfoByKey, dataflowInfo, connectionCache, collectedDatabases, dataset);
                        if (datasetResource != null) {
                            catalogModel.add(groupResource, PowerBiKosTerms.hasDataset, datasetResource);
                            // Dependent datasets are recorded only for datasets that produced a
                            // resource, that is, those with an id.
                            collectDependentDatasets(config, tenantId, dataset);
                        }
                    });
                }
            });
        }
    }

    /**
     * Collects one scanned dataset. It links the data sources referenced by usage id, both normal
     * and misconfigured, and links upstream dataflows. It then finds parameters in the dataset
     * expressions and in parameter-like tables, and finally writes each remaining table's columns,
     * source lineage and measures.
     */
    private Resource collectDatasetWithUpstreamSources(PowerBiCollectorConfig config, String tenantId,
                                                       Map<String, DataSourceInfo> datasourceInfoByKey,
                                                       Map<String, DataflowInfo> dataflowInfo,
                                                       DatabaseConnectionCache connectionCache,
                                                       Map<DatabaseResourceKey, DatabaseInfo> collectedDatabases,
                                                       WorkspaceInfoDataset dataset) {
        Resource datasetResource = collectPowerBIObject(config, tenantId, dataset, PowerBiKosTerms.PowerBIDataset);
        if (datasetResource != null) {
            Map<String, String> parameterValues;
            if (dataset.getExpressions() != null) {
                // Parameters declared in the dataset's shared expressions start the name to value
                // map; the table scan below may add more to it.
                parameterValues = PowerBIExpressionParser.parseDatasetParameters(
                        dataset.getName(), dataset.getExpressions(), logMessageHandler);
            } else {
                parameterValues = new HashMap<>();
            }
            if (dataset.getDatasourceUsages() != null) {
                for (DatasourceUsage datasourceUsage : dataset.getDatasourceUsages()) {
                    DataSourceInfo datasource = datasourceInfoByKey.get(datasourceUsage.getDatasourceInstanceId());
                    if (datasource != null && datasource.dataSourceResource != null) {
                        getCatalogModel().add(datasetResource, PowerBiKosTerms.hasDataSource, datasource.dataSourceResource);
                    } else {
                        log.warn(logMessageHandler.handleWarningMessage(
                                KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                                "Unable to find data source with id " + datasourceUsage.getDatasourceInstanceId()
                                        + " referenced by dataset id " + dataset.getId() + " and name " + dataset.getName()
                                        + ". Check the dataset in PowerBI and ensure it is synced and refreshed with the sources."));
                    }
                }
            }
            if (dataset.getMisconfiguredDatasourceUsages() != null) {
                for (DatasourceUsage datasourceUsage : dataset.getMisconfiguredDatasourceUsages()) {
                    DataSourceInfo datasource = datasourceInfoByKey.get(datasourceUsage.getDatasourceInstanceId());
                    if (datasource != null && datasource.dataSourceResource != null) {
                        getCatalogModel().add(datasetResource, PowerBiKosTerms.hasDataSource, datasource.dataSourceResource);
                    } else {
                        log.warn(logMessageHandler.handleWarningMessage(
                                KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                                "Unable to find data source with id " + datasourceUsage.getDatasourceInstanceId()
                                        + " referenced by dataset id " + dataset.getId() + " and name " + dataset.getName()
                                        + ". Check the dataset in PowerBI and ensure it is synced and refreshed with the sources."));
                    }
                }
            }
            // Upstream dataflows are linked by target dataflow id only, without checking that the
            // dataflow was cataloged.
            if (dataset.getUpstreamDataflows() != null) {
                Arrays.stream(dataset.getUpstreamDataflows()).forEach(dataflowUsage -> {
                    Resource dataflowResource = getMint(config.getIriBase()).coinPowerBIObjectUri(config.getContext(),
                            config.getSubContext(), tenantId,
                            dataflowUsage.getTargetDataflowId(),
                            PowerBIObjectType.Dataflow);
                    getCatalogModel().add(datasetResource, PowerBiKosTerms.importsDataFrom,
                            dataflowResource);
                });
            }

            if (dataset.getTables() != null) {
                List<String> tablesToRemove = new ArrayList<>();
                Arrays.stream(dataset.getTables()).forEach(table -> {
                    final String tableExpression = table.getSourceExpression();
                    // A table whose source is not a let block but carries parameter metadata
                    // (IsParameterQuery) is really a parameter; calculated (DAX) tables stay. When a
                    // parameter value parses from it, the table becomes a parameter and is dropped
                    // from the table list. This must finish for all tables before any table is
                    // processed, because a table's expression can refer to a parameter defined by
                    // a later table.
                    if (!StringUtils.isEmpty(tableExpression) && !tableExpression.trim().startsWith("let")
                            && tableExpression.contains("IsParameterQuery")) {
                        final String parameterValue = PowerBIExpressionParser.parseParameter(tableExpression);
                        if (!StringUtils.isEmpty(parameterValue)) {
                            log.debug("Parsed dataset parameter: " + table.getName() + " = " + parameterValue);
                            parameterValues.put(table.getName(), parameterValue);
                            tablesToRemove.add(table.getName());
                        }
                    }
                });
                if (!tablesToRemove.isEmpty()) {
                    log.debug("Found " + tablesToRemove.size()
                            + " table(s) that are actually parameters in the dataset \""
                            + dataset.getName() + "\" (" + dataset.getId()
                            + "). Moving these to the parameter list.");
                    // The table array on the scan object is replaced, so everything that reads the
                    // dataset's tables later, including lookups of sibling tables by source token,
                    // no longer sees the parameter tables.
                    dataset.setTables(Arrays.stream(dataset.getTables()).filter(
                            t -> !tablesToRemove.contains(t.getName())).toArray(DataSourceTable[]::new));
                }
                // Per table, the columns come first because the source lineage and measure steps
                // link to the column resources returned by collectDatasetTableColumns.
                Arrays.stream(dataset.getTables())
                        .forEach(table -> {
                            Map<String, Resource> datasetColumnResources = collectDatasetTableColumns(
                                    config, tenantId, dataset.getId(), datasetResource, table);
                            collectSourceForDatasetTable(config, tenantId, dataset, connectionCache, collectedDatabases,
                                    datasourceInfoByKey, dataflowInfo, datasetColumnResources, table, parameterValues);
                            collectDatasetTableMeasures(config, tenantId, dataset.getId(), table);
                        });
            }
        }
        return datasetResource;
    }

    /**
     * Parses one dataset table's M expression and resolves its source. The table resource and raw
     * expression are always written when an expression exists. Lineage is skipped when expression
     * lineage is disabled or the expression is longer than the configured maximum. Otherwise
     * parameters are substituted in two stages before the source is resolved, and a null source
     * key ends in a warning.
     */
    private void collectSourceForDatasetTable(PowerBiCollectorConfig config, String tenantId,
                                              WorkspaceInfoDataset dataset, DatabaseConnectionCache connectionCache,
                                              Map<DatabaseResourceKey, DatabaseInfo> collectedDatabases,
                                              Map<String, DataSourceInfo> datasourceInfoByKey,
                                              Map<String, DataflowInfo> dataflowInfo,
                                              Map<String, Resource> datasetColumnResources,
                                              DataSourceTable datasetTable, Map<String, String> parameterValues) {
        if (!StringUtils.isEmpty(datasetTable.getSourceExpression())) {
            final String expression = datasetTable.getSourceExpression();
            Resource tableResource = collectPowerBITable(config, tenantId, dataset.getId(), datasetTable.getName());
            addNullableStringLiteralToModel(tableResource, PowerBiKosTerms.sourceExpression, expression);
            if (!config.isDisableLineageFromExpressions()) {
                // Length is counted in characters. For example, with a limit of 32,000 a
                // 40,000-character expression is still stored on the table, but no lineage is
                // parsed from it.
                if (expression.length() > config.getMaxExpressionLength()) {
                    log.warn(logMessageHandler.handleWarningMessage(
                            KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                            "Expression for table \"" + datasetTable.getName() + "\" exceeds the maximum expression length. "
                            + "Source lineage for this table won't be cataloged. To catalog this expression, increase the "
                            + "maximum using the --max-parseable-expression-length option, but note that it "
                            + "may take the collector a long time to process this expression."));
                    log.debug("Expression: " + expression);
                } else {
                    log.debug("Parsing lineage information for table " + datasetTable.getName()
                            + " in dataset " + dataset.getName() + "(" + dataset.getId() + ")");
                    DataSourceExpressionInfo sourceInfoForExpression = parseSourceInfoAndLogWarnings(datasetTable.getName(), expression);
                    // Dataset parameters can stand for the whole source or for its key; either may
                    // cause a new parse, so the returned info replaces the old one.
                    sourceInfoForExpression = handleSourceAsParameter(datasetTable.getName(), sourceInfoForExpression,
                            expression, parameterValues);
                    logUnsupportedOperationsMessages(sourceInfoForExpression, datasetTable.getName(), expression);
                    // Replaces parsed server, warehouse, database, schema, table and SQL text that
                    // exactly name a dataset parameter.
                    replaceParameterValues(datasetTable.getName(), sourceInfoForExpression, parameterValues);

                    // Then applies parameters declared inside the expression itself. Only the SQL
                    // text is checked here, since dataset-level values were already substituted
                    // above.
                    if (!sourceInfoForExpression.getParameters().isEmpty()) {
                        String sqlExpression = sourceInfoForExpression.getSqlExpression();
                        if (sqlExpression != null && sourceInfoForExpression.getParameters().containsKey(sqlExpression)) {
                            log.debug("The source table SQL value for the source table for \"{}\" is a parameter, using the "
                                    + "parameter value \"{}\" as the SQL expression for the table.", datasetTable.getName(),
                                    sourceInfoForExpression.getParameters().get(sqlExpression));
                            sourceInfoForExpression.setSqlExpression(sourceInfoForExpression.getParameters().get(sqlExpression));
                        }
                    }
                    String sourceKeyId = resolveSourceColumnsFromParsedExpression(config, tenantId,
                            dataset, connectionCache, collectedDatabases, datasourceInfoByKey,
                            dataflowInfo, datasetColumnResources, datasetTable, sourceInfoForExpression);
                    // A null key means neither a source key nor a sibling table reference was
                    // resolved; other failures were already reported inside the resolve step.
                    if (sourceKeyId == null) {
                        log.warn(logMessageHandler.handleWarningMessage(
                                KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                                "Unable to resolve the data source for table \"" + datasetTable.getName()
                                        + "\" using the table's source expression. The source table and columns for this Power BI Table "
                                        + "cannot be cataloged.",
                                "The source table expression may be using a currently unsupported source type or transformation. "
                                        + "See the log for more information.") + " Table details: " + datasetTable);
                    }
                }
            }
        } else {
            log.warn(logMessageHandler.handleWarningMessage(
                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                    "Unable to parse expression for table " + datasetTable.getName()
                            + " because it has no expression, so also unable to determine the source. The source table "
                            + "cannot be cataloged.",
                    "This typically occurs if one of the \"Enhance admin APIs\" settings is not enabled for the "
                            + "current credentials, but may be related to other issues in the dataset/dataflow as well. "
                            + "See log and documentation for more information."));
        }
    }

    /**
     * Parses an M expression and logs a summary warning followed by one warning per parser
     * warning. The parsed info is returned even when warnings occurred, so callers still attempt
     * partial lineage.
     */
    private DataSourceExpressionInfo parseSourceInfoAndLogWarnings(String tableName, String tableExpression) {
        DataSourceExpressionInfo sourceInfoForExpression = PowerBIExpressionParser.parseSourceExpression(
                tableExpression, logMessageHandler);
        if (!sourceInfoForExpression.getParserWarnings().isEmpty()) {
            log.warn(logMessageHandler.handleWarningMessage(
                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                    "One or more warnings occurred while parsing the source expression for table "
                            + tableName + ", lineage may be missing for this table "
                            + "or some of its columns.",
                    "See the log for more information.")
                    + " Table expression: " + tableExpression);
            sourceInfoForExpression.getParserWarnings().forEach(warning ->
                    log.warn(logMessageHandler.handleWarningMessage(
                            KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                            "A problem occurred while parsing the source expression for table "
                                    + tableName + ": " + warning)));
        }
        return sourceInfoForExpression;
    }

    /**
     * Logs a summary and each unsupported operation found. The matching fallback to table-level
     * lineage is made separately by the collect methods, which test the same flag.
     */
    private void logUnsupportedOperationsMessages(DataSourceExpressionInfo sourceInfoForExpression,
                                                  String tableName, String tableExpression) {
        if (sourceInfoForExpression != null && sourceInfoForExpression.unsupportedOperationsDetected()) {
            log.warn(logMessageHandler.handleWarningMessage(
                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                    "One or more Power BI M Query operations which are currently unsupported were found in the "
                            + "source expression for table \"" + tableName + "\", unable to catalog column-level "
                            + "lineage for this table, attempting to catalog table-level lineage instead.",
                    "See the log for more information.")
                    + " Table expression: " + tableExpression);
            sourceInfoForExpression.getUnsupportedOperations().forEach(
                    operation -> log.warn(logMessageHandler.handleWarningMessage(
                            KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                            "Unsupported operation found in the source expression for table \""
                                    + tableName + "\": " + operation)));
        }
    }

    private String resolveSourceColumnsFromParsedExpression(PowerBiCollectorConfig config, String tenantId,
                                                            WorkspaceInfoDataset dataset,
                                                            DatabaseConnectionCache connectionCache,
                                                            Map<DatabaseResourceKey, DatabaseInfo> collectedDatabases,
                                                            Map<String, DataSourceInfo> datasourceInfoByKey,
                                                            Map<String, DataflowInfo> dataflowInfo,
                                                            Map<String, Resource> datasetColumnResources,
                                                            DataSourceTable datasetTable,
                                                            DataSourceExpressionInfo sourceInfoForExpression) {
        String sourceKeyId = sourceInfoForExpression.getDataSourceKey();
        if (sourceKeyId != null) {
            log.debug("Using data source key " + sourceKeyId + " to find data source information for table "
                    + datasetTable.getName());
            DataSourceInfo sourceInfo = null;
            // The lambda needs an effectively final copy because sourceKeyId may be reassigned in
            // the sibling table branch.
            String finalSourceKeyId = sourceKeyId;
            // Any scanned data source whose identifying info equals the key ignoring case is
            // accepted; if several match, which one is used is unspecified.
            Optional<DataSourceInfo> datasourceInfo = datasourceInfoByKey.values().stream()
                    .filter(dataSource -> dataSource.datasource != null
                            && dataSource.datasource.getDataSourceIdentifyingInfo() != null
                            && finalSourceKeyId.equalsIgnoreCase(
                            dataSource.datasource.getDataSourceIdentifyingInfo()))
                    .findAny();
            if (datasourceInfo.isPresent()) {
                log.debug("Found a matching datasource using key " + sourceKeyId);
                sourceInfo = datasourceInfo.get();
            }
            // Dataflow keys have the "workspaceId/dataflowId" form, so a parsed key equal to a map
            // key means the table reads that dataflow. It is taken only when the parse describes a
            // complete dataflow source.
            if (dataflowInfo != null && dataflowInfo.containsKey(sourceKeyId)
                    && sourceInfoForExpression.isCompleteDataflowSource()) {
                DataflowInfo dataflow = dataflowInfo.get(sourceKeyId);
                String dataflowTableName = sourceInfoForExpression.getQueryName();
                PowerBITable matchingDataflowTable = dataflow.getDataflowTables().get(dataflowTableName);
                if (matchingDataflowTable != null) {
                    // The source columns are coined under the dataflow id from the expression, and
                    // the target columns under the dataset id.
                    assignTargetColumnsFromSourceColumns(config, tenantId, sourceInfoForExpression.getDataflowId(), dataset.getId(),
                            datasetColumnResources, matchingDataflowTable, sourceInfoForExpression, datasetTable);
                } else {
                    if (!sourceInfoForExpression.isNewTableFromJoin()) {
                        log.warn(logMessageHandler.handleWarningMessage(
                                KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                                "Unable to find dataflow source table for dataset table " + datasetTable.getName()
                                        + " in dataflow with id " + dataflow.getDataflowId() +
                                        ". This may occur if the dataset is out of date with the dataflow. "
                                        + "The source table cannot be cataloged."));
                        log.debug("Table expression: " + datasetTable.getSourceExpression());
                    }
                }
                addSourceColumnsFromMergeOrCustom(config, tenantId, dataset.getId(),
                        datasetColumnResources, sourceInfoForExpression, datasetTable);
            } else {
                Datasource datasource;
                if (sourceInfo == null) {
                    log.warn(logMessageHandler.handleWarningMessage(
                            KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                            "Unable to find a matching Power BI data source for table \"" + datasetTable.getName()
                                    + "\" in dataset " + dataset.getName() + " while using key "
                                    + "from source " + sourceKeyId + ". This may occur if the data source "
                                    + "or a sourced dataflow has been deleted from the dataset, "
                                    + "or the format or type of the source expression is currently unsupported. "
                                    + "Attempting to collect the data source using only the table source expression, "
                                    + "but there may not be enough information to do so.",
                            "If the table source is not cataloged due to this issue, check the dataset in Power BI "
                                    + "and make sure no errors or warnings are showing, such as \"One or more cloud data sources for this "
                                    + "semantic model have been deleted.\" and fix problems there if so. "
                                    + "See the log for more information.")
                            + " Table details: " + datasetTable);
                    datasource = new Datasource();
                    datasource.setDatasourceType(sourceInfoForExpression.getDataSourceType());
                } else {
                    datasource = sourceInfo.datasource;
                }

                // With no scanned match, only database, file and ODBC types go on, because those
                // carry enough information in the expression alone; any other unmatched type ends
                // here after the warning above.
                if (sourceInfo != null || datasource.isDatabaseType() || datasource.isFileSourceType() || datasource.isOdbcType()) {
                    Resource tableResource = collectPowerBITable(config, tenantId, dataset.getId(), datasetTable.getName());
                    Resource sourceResource = collectSourceAndTable(config, tenantId, dataset.getId(),
                            tableResource, connectionCache, collectedDatabases, datasource, datasetColumnResources,
                            sourceInfoForExpression, datasetTable);
                    if (sourceResource != null && sourceInfo != null && sourceInfo.dataSourceResource != null) {
                        getCatalogModel().add(sourceInfo.dataSourceResource, PowerBiKosTerms.hasTabularDataSource,
                                sourceResource);
                    } else if (sourceResource == null) {
                        log.warn(logMessageHandler.handleWarningMessage(
                                KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                                "Unable to resolve the data source information from the source expression for table "
                                        + datasetTable.getName() + " using the Data Source with key " + sourceKeyId
                                        + ", tables and columns for this source will not be cataloged.",
                                "This is likely due to a currently unsupported source expression, or an unknown DSN value. "
                                        + "See the log for more information.") + " Table details: " + datasetTable);
                    }

                    addSourceColumnsFromMergeOrCustom(config, tenantId, dataset.getId(),
                            datasetColumnResources, sourceInfoForExpression, datasetTable);
                }
            }
        } else if (sourceInfoForExpression.getOtherSourceToken() != null) {
            log.debug("Attempting to use \"" + sourceInfoForExpression.getOtherSourceToken()
                    + "\" as a reference to another dataset source table for table " + datasetTable.getName()
                    + " in dataset " + dataset.getName() + ".");
            // Looks up the sibling table by exact name among the dataset's remaining tables, after
            // the parameter tables were removed.
            PowerBITable sourceTable = Arrays.stream(dataset.getTables())
                    .filter(t -> t.getName().equals(sourceInfoForExpression.getOtherSourceToken())).findFirst().orElse(null);
            if (sourceTable != null) {
                sourceKeyId = sourceInfoForExpression.getOtherSourceToken();
                assignTargetColumnsFromSourceColumns(config, tenantId, dataset.getId(), dataset.getId(), datasetColumnResources,
                        sourceTable, sourceInfoForExpression, datasetTable);
            } else {
                log.warn(logMessageHandler.handleWarningMessage(
                        KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                        "Unable to find matching source dataset source table for table \""
                                + datasetTable.getName() + "\" in dataset " + dataset.getName()
                                + "(" + dataset.getId() + "), the source expression type for this table may "
                                + "be currently unsupported.") + " Table details: " + datasetTable);
            }
        }
        return sourceKeyId;
    }

    /**
     * Links target columns to the columns of the source table with the same original name, with
     * both tables under their own parents. Renames are undone through the parsed info, and columns
     * the expression added are skipped; a target with no matching source column gets no link and
     * no warning. For example, a target "Revenue" renamed from "Amount" is linked to the source
     * column "Amount". Nothing happens when either table has no column list.
     */
    private void assignTargetColumnsFromSourceColumns(PowerBiCollectorConfig config, String tenantId,
                                                      String sourceParentId, String targetParentId,
                                                      Map<String, Resource> targetTableColumns,
                                                      PowerBITable sourceTable,
                                                      DataSourceExpressionInfo sourceInfoForExpression,
                                                      PowerBITable targetTable) {
        if (targetTable.getColumns() != null && sourceTable.getColumns() != null) {
            if (!sourceInfoForExpression.unsupportedOperationsDetected()) {
                targetTableColumns.forEach(
                        (targetColumnName, targetColumn) -> {
                            String originalColumnName = sourceInfoForExpression.getOriginalColumnName(targetColumnName);
                            if (!sourceInfoForExpression.columnWasAdded(targetColumnName)) {
                                Optional<PowerBIColumn> sourceColumn = Arrays.stream(sourceTable.getColumns())
                                        .filter(col -> col.getName() != null && col.getName().equals(originalColumnName))
                                        .findAny();
                                if (sourceColumn.isPresent()) {
                                    Resource sourceColumnResource = getMint(config.getIriBase()).coinPowerBIColumnUri(config.getContext(),
                                            config.getSubContext(), tenantId, sourceParentId, sourceTable.getName(),
                                            sourceColumn.get().getName());
                                    catalogModel.add(targetColumn, KosTerms.sourcedDataFrom, sourceColumnResource);
                                }
                            }
                        });
            } else {
                // With unsupported operations only a table-to-table link is made, each table
                // coined under its own parent.
                log.debug(UNSUPPORTED_OPERATIONS_MESSAGE, targetTable.getName());
                final PowerBiIriMint mint = getMint(config.getIriBase());
                Resource targetTableResource = mint.coinPowerBITableUri(config.getContext(), config.getSubContext(),
                        tenantId, targetParentId, targetTable.getName());
                Resource sourceTableResource = mint.coinPowerBITableUri(config.getContext(), config.getSubContext(),
                        tenantId, sourceParentId, sourceTable.getName());
                catalogModel.add(targetTableResource, KosTerms.sourcedDataFrom, sourceTableResource);
            }
        }
    }

    /**
     * Replaces each of the six parsed values whose text is exactly a parameter name. Each value is
     * checked on its own and substituted only once. For example, a parsed server "ServerParam"
     * with parameters {ServerParam → "db01"} becomes "db01", but a parameter whose value is
     * another parameter name is not followed further.
     */
    private void replaceParameterValues(String powerBiTable, DataSourceExpressionInfo sourceInfoForExpression,
                                        Map<String, String> parameters) {
        if (parameters != null && !parameters.isEmpty()) {
            final String server = sourceInfoForExpression.getServer();
            if (server != null && parameters.containsKey(server)) {
                log.debug("The server/hostname value for the source table for \"{}\" is a parameter, using the "
                        + "parameter value \"{}\" as the server.", powerBiTable, parameters.get(server));
                sourceInfoForExpression.setServer(parameters.get(server));
            }
            final String warehouse = sourceInfoForExpression.getWarehouseName();
            if (warehouse != null && parameters.containsKey(warehouse)) {
                log.debug("The warehouse value for the source table for \"{}\" is a parameter, using the "
                        + "parameter value \"{}\" as the warehouse.", powerBiTable, parameters.get(warehouse));
                sourceInfoForExpression.setWarehouseName(parameters.get(warehouse));
            }
            final String database = sourceInfoForExpression.getDatabaseName();
            if (database != null && parameters.containsKey(database)) {
                log.debug("The database value for the source table for \"{}\" is a parameter, using the "
                        + "parameter value \"{}\" as the database.", powerBiTable, parameters.get(database));
                sourceInfoForExpression.setDatabaseName(parameters.get(database));
            }
            final String schema = sourceInfoForExpression.getSchemaName();
            if (schema != null && parameters.containsKey(schema)) {
                log.debug("The schema value for the source table for \"{}\" is a parameter, using the "
                        + "parameter value \"{}\" as the schema.", powerBiTable, parameters.get(schema));
                sourceInfoForExpression.setSchemaName(parameters.get(schema));
            }
            final String table = sourceInfoForExpression.getTableName();
            if (table != null && parameters.containsKey(table)) {
                log.debug("The source table name value for the source table for \"{}\" is a parameter, using the "
                        + "parameter value \"{}\" as the source table name.", powerBiTable, parameters.get(table));
                sourceInfoForExpression.setTableName(parameters.get(table));
            }
            final String sqlExpression = sourceInfoForExpression.getSqlExpression();
            if (sqlExpression != null && parameters.containsKey(sqlExpression)) {
                log.debug("The source table SQL value for the source table for \"{}\" is a parameter, using the "
                        + "parameter value \"{}\" as the SQL expression for the table.", powerBiTable,
                        parameters.get(sqlExpression));
                sourceInfoForExpression.setSqlExpression(parameters.get(sqlExpression));
            }
        }
    }

    /**
     * Handles an expression whose source is a parameter, in two steps. If there is no key but the
     * source token names a parameter, the first literal occurrence of the token in the expression
     * is replaced with the parameter value and the result is parsed again. Then, if the key itself
     * names a parameter, the same is done for the key, working on the possibly already changed
     * text. The original info is returned when nothing matched.
     */
    private DataSourceExpressionInfo handleSourceAsParameter(String tableName,
                                                             DataSourceExpressionInfo sourceInfoForExpression,
                                                             String tableExpression,
                                                             Map<String, String> parameters) {
        DataSourceExpressionInfo updatedSourceInfo = sourceInfoForExpression;
        if (parameters != null && !parameters.isEmpty()) {
            String fullExpression = tableExpression;
            if (updatedSourceInfo.getDataSourceKey() == null
                    && updatedSourceInfo.getOtherSourceToken() != null
                    && parameters.containsKey(updatedSourceInfo.getOtherSourceToken())) {
                String newExpression = parameters.get(updatedSourceInfo.getOtherSourceToken());
                log.debug("The source expression for the source table for \"{}\" is a parameter, using the "
                        + "parameter value \"{}\" as the source information and attempting to parse this source.",
                        tableName, newExpression);
                // Pattern.quote and Matcher.quoteReplacement make the token and the value literal,
                // so characters such as "$" or "." inside the M code are not read as regex syntax.
                fullExpression = fullExpression.replaceFirst(Pattern.quote(updatedSourceInfo.getOtherSourceToken()),
                        Matcher.quoteReplacement(newExpression));
                updatedSourceInfo = parseSourceInfoAndLogWarnings(tableName, fullExpression);
            }
            final String datasourceKey = updatedSourceInfo.getDataSourceKey();
            if (datasourceKey != null && parameters.containsKey(datasourceKey)) {
                log.debug("The data source key for the source table for \"{}\" is a parameter, using the "
                        + "parameter value \"{}\" in the connection info and attempting to parse this source.",
                        tableName, parameters.get(datasourceKey));
                fullExpression = fullExpression.replaceFirst(Pattern.quote(datasourceKey),
                        Matcher.quoteReplacement(parameters.get(datasourceKey)));
                updatedSourceInfo = parseSourceInfoAndLogWarnings(tableName, fullExpression);
            }
        }
        return updatedSourceInfo;
    }

    /**
     * Chooses how to collect a table's external source from the data source type: database through
     * getDatabaseInfo, file using the key as the path, ODBC through the DSN mapping when a DSN is
     * known, and otherwise a generic tabular source named by the key. It returns null when there
     * is no key, when the table comes from a join, or when no database could be determined.
     */
    private Resource collectSourceAndTable(PowerBiCollectorConfig config, String tenantId, String parentId,
                                           Resource powerbiTableResource, DatabaseConnectionCache connectionCache,
                                           Map<DatabaseResourceKey, DatabaseInfo> collectedDatabases,
                                           Datasource datasource, Map<String, Resource> datasetColumnResources,
                                           DataSourceExpressionInfo sourceInfoForExpression,
                                           PowerBITable table) {
        Resource sourceResource = null;
        String sourceId = sourceInfoForExpression.getDataSourceKey();
        if (sourceId != null && !sourceInfoForExpression.isNewTableFromJoin()) {
            if (datasource.isDatabaseType()) {
                // this is a db table
                DatabaseInfo databaseInfo = getDatabaseInfo(config, collectedDatabases, sourceInfoForExpression);
                if (databaseInfo != null) {
                    sourceResource = databaseInfo.getDbResource();
                    collectDatabaseSourceTable(config, tenantId, parentId, databaseInfo, powerbiTableResource,
                            connectionCache, datasetColumnResources, sourceInfoForExpression, table);
                }
            } else if (datasource.isFileSourceType()) {
                // this is a file resource
                sourceResource = collectTabularFile(config, datasetColumnResources, sourceId, sourceInfoForExpression,
                        table, powerbiTableResource);
            } else {
                // The DSN from the scanned data source takes precedence over one parsed from the
                // expression.
                String dsn = datasource.getDsnValue();
                if (dsn == null) {
                    dsn = sourceInfoForExpression.getDsn();
                }
                if (dsn != null) {
                    // this is a db table with an ODBC connection
                    sourceResource = collectDsnMappedDatabaseTable(config, tenantId, parentId, connectionCache,
                            collectedDatabases, datasetColumnResources,
                            sourceInfoForExpression, table, powerbiTableResource, dsn);
                } else {
                    sourceResource = collectGenericTableSource(config, datasetColumnResources, sourceId,
                            sourceInfoForExpression, table, powerbiTableResource);
                }
            }
        }
        return sourceResource;
    }

    /**
     * Collects a database table for an ODBC source, whose connection details come only from the
     * configured mapping. The first mapping entry whose name equals the DSN ignoring case is used;
     * it supplies the host and the database type, which are written onto the shared parsed info
     * before getDatabaseInfo runs.
     */
    private Resource collectDsnMappedDatabaseTable(PowerBiCollectorConfig config, String tenantId, String parentId,
                                                   DatabaseConnectionCache connectionCache,
                                                   Map<DatabaseResourceKey, DatabaseInfo> collectedDatabases,
                                                   Map<String, Resource> datasetColumnResources,
                                                   DataSourceExpressionInfo sourceInfoForExpression,
                                                   PowerBITable table, Resource powerbiTableResource,
                                                   String dsn) {
        Resource sourceResource = null;
        if (config.getDatasources() != null && !config.getDatasources().isEmpty()) {
            DatasourceMappingValue datasourceValue = config.getDatasources().stream()
                    .filter(d -> d.getName() != null
                            && d.getName().equalsIgnoreCase(dsn))
                    .findFirst().orElse(null);

            // validateDatasource returns true only for a non-null entry with a type and a host, so
            // the entry can be dereferenced inside.
            if (validateDatasource(table, dsn, datasourceValue)) {
                sourceInfoForExpression.setServer(datasourceValue.getHost());
                sourceInfoForExpression.setSourceTypeMethod(datasourceValue.getDatabaseType());
                log.debug("Getting database and table info using mapping file for DSN \"" + dsn
                        + "\" mapping to server " + sourceInfoForExpression.getServer());
                DatabaseInfo databaseInfo = getDatabaseInfo(config, collectedDatabases, sourceInfoForExpression);
                if (databaseInfo != null) {
                    // Attaches the mapping to the database the first time, which is what
                    // collectDatabaseSourceTable requires before it parses a SQL source. A mapping
                    // attached earlier to the same database is kept.
                    if (databaseInfo.getDatasourceMappingValue() == null) {
                        databaseInfo.setDatasourceMappingValue(datasourceValue);
                    }
                    sourceResource = databaseInfo.getDbResource();
                    collectDatabaseSourceTable(config, tenantId, parentId, databaseInfo, powerbiTableResource,
                            connectionCache, datasetColumnResources, sourceInfoForExpression, table);
                }
            }
        } else {
            log.warn(logMessageHandler.handleWarningMessage(
                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                    "No datasource value map provided, unable to collect the source table " + table.getName()
                            + " because Power BI doesn't provide source info for ODBC connections.",
                    "Add a datasource value map for DSN: \"" + dsn
                            + "\" and run again with the --datasource-mapping-file option."));
        }
        return sourceResource;
    }

    /**
     * Checks a DSN mapping entry in order: the entry exists, has a database type and has a host,
     * and the type is supported. A type counts as supported when it matches a key of
     * Datasource.currentSupportedDbSources ignoring case, or when DatabaseTypeUtil knows its
     * lower-case form. Each failure logs its own warning and the result is false.
     */
    private boolean validateDatasource(PowerBITable table, String dsn, DatasourceMappingValue datasourceValue) {
        boolean valid = false;
        if (datasourceValue == null) {
            log.warn(logMessageHandler.handleWarningMessage(
                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                    "Unable to find DSN value \"" + dsn + "\" in the datasource value mapping file provided, "
                            + "unable to collect the source table " + table.getName() + ".",
                    "Add an entry to the datasource value map for this DSN and run again."));
        } else if (datasourceValue.getDatabaseType() == null) {
            log.warn(logMessageHandler.handleWarningMessage(
                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                    "Database type for the DSN \"" + dsn + "\" is missing from the datasource "
                            + "mapping file, unable to collect the source table which uses this dsn: "
                            + table.getName()));
        } else if (datasourceValue.getHost() == null) {
            log.warn(logMessageHandler.handleWarningMessage(
                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                    "Host for the DSN \"" + dsn + "\" is missing from the datasource "
                            + "mapping file, unable to collect the source table which uses this dsn: " + table.getName()));
        } else {
            if (Datasource.currentSupportedDbSources.keySet().stream().anyMatch(k -> k.equalsIgnoreCase(datasourceValue.getDatabaseType()))) {
                valid = true;
            } else {
                DatabaseTypeUtil.DatabaseTypeInfo dbType = DatabaseTypeUtil.getDatabaseTypeInfo(
                        datasourceValue.getDatabaseType().toLowerCase());
                if (dbType != null) {
                    valid = true;
                } else {
                    log.warn(logMessageHandler.handleWarningMessage(
                            KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                            "Database type \"" + datasourceValue.getDatabaseType() + "\" for the DSN \"" + dsn
                                    + "\" is not currently supported, unable to collect the source table which uses this dsn: "
                                    + table.getName()));
                }
            }
        }
        return valid;
    }

    /**
     * Records that this dataset depends on data from each upstream dataset by target id. Both IRIs
     * are coined without records, so the upstream dataset may lie in a workspace that was not
     * kept.
     */
    private void collectDependentDatasets(PowerBiCollectorConfig config, String tenantId, WorkspaceInfoDataset dataset) {
        if (dataset.getUpstreamDatasets() != null) {
            for (DependentDataset dependentDataset : dataset.getUpstreamDatasets()) {
                String dependentDatasetId = dependentDataset.getTargetDatasetId();
                Resource datasetResource = getMint(config.getIriBase()).coinPowerBIObjectUri(config.getContext(),
                        config.getSubContext(), tenantId,
                        dataset.getId(), PowerBIObjectType.Dataset);
                Resource depResource = getMint(config.getIriBase()).coinPowerBIObjectUri(config.getContext(),
                        config.getSubContext(), tenantId,
                        dependentDatasetId, PowerBIObjectType.Dataset);
                catalogModel.add(datasetResource, PowerBiKosTerms.dependsOnDataFrom, depResource);
            }
        }
    }

    /**
     * Writes a dataset table and its named columns and returns the column resources by name.
     * Calculated columns become expression columns; when a formula exists it is stored and parsed,
     * and each referenced column gets a calculatesValueFrom link. Unnamed columns are reported and
     * left out of the returned map.
     */
    private Map<String, Resource> collectDatasetTableColumns(PowerBiCollectorConfig config, String tenantId,
                                                             String datasetId, Resource datasetResource,
                                                             DataSourceTable table) {
        Map<String, Resource> datasetTableColumns = new HashMap<>();
        Resource tableResource = collectPowerBITable(config, tenantId, datasetId, table.getName());
        addNullableBooleanLiteralToModel(tableResource, PowerBiKosTerms.tableIsHidden, table.isHidden());
        addNullableStringLiteralToModel(tableResource, KosTerms.description, table.getDescription());
        catalogModel.add(datasetResource, KosTerms.hasTable, tableResource);
        if (table.getColumns() != null) {
            Arrays.stream(table.getColumns())
                    .forEach(column -> {
                        if (column.getName() != null) {
                            Resource columnResource = collectPowerBIColumn(config, tenantId, datasetId, table.getName(),
                                    column.getName(), column.getDataType());
                            catalogModel.add(tableResource, KosTerms.hasColumn, columnResource);
                            addNullableStringLiteralToModel(columnResource, PowerBiKosTerms.dataCategory, column.getDataCategory());
                            addNullableStringLiteralToModel(columnResource, PowerBiKosTerms.formatString, column.getFormatString());
                            addNullableBooleanLiteralToModel(columnResource, PowerBiKosTerms.columnIsHidden, column.getIsHidden());
                            addNullableStringLiteralToModel(columnResource, PowerBiKosTerms.summarizedBy, column.getSummarizedBy());
                            addNullableStringLiteralToModel(columnResource, PowerBiKosTerms.columnType, column.getColumnType());
                            if (column.isCalculated()) {
                                getCatalogModel().add(columnResource, RDF.type, KosTerms.ExpressionColumn);
                                if (!StringUtils.isEmpty(column.getExpression())) {
                                    getCatalogModel().add(columnResource, KosTerms.expressionFormula, column.getExpression());
                                    List<DatasetColumnSourceInfo> columnTableList =
                                            PowerBIExpressionParser.parsePowerBiColumnExpression(column.getExpression());
                                    columnTableList.forEach(columnTable -> {
                                        // A column reference without a table name belongs to the
                                        // current table. For example, in "[Price] * Sales[Qty]"
                                        // Price resolves to this table and Qty to the table Sales,
                                        // both under the same dataset.
                                        String parentTableName = columnTable.getTableName() == null ? table.getName()
                                                : columnTable.getTableName();
                                        Resource sourceResource = getMint(config.getIriBase()).coinPowerBIColumnUri(config.getContext(),
                                                config.getSubContext(), tenantId, datasetId,
                                                parentTableName, columnTable.getColumnName());
                                        getCatalogModel().add(columnResource, KosTerms.calculatesValueFrom, sourceResource);
                                    });
                                }
                            }
                            // Calculated columns are included in the map too; the source lineage
                            // methods skip them by testing isCalculated rather than by leaving
                            // them out.
                            datasetTableColumns.put(column.getName(), columnResource);
                        } else {
                            log.warn(logMessageHandler.handleWarningMessage("A column in table " + table.getName()
                                    + " in dataset " + datasetId + " has a null name coming from the metadata results. "
                                    + "This column will not be written to the catalog."));
                        }
                    });
        }
        return datasetTableColumns;
    }

    /**
     * Writes each named measure of a dataset table as its own resource and links it from the table
     * IRI. The table's record already exists because collectDatasetTableColumns runs first. The
     * measure's formula is stored and parsed the same way as calculated columns, and each
     * referenced column gets a sourcedDataFrom link from the measure.
     */
    private void collectDatasetTableMeasures(PowerBiCollectorConfig config, String tenantId,
                                             String datasetId, DataSourceTable table) {
        if (ArrayUtils.isNotEmpty(table.getMeasures())) {
            Arrays.stream(table.getMeasures()).forEach(measure -> {
                // The check rejects both null and empty names, although the warning speaks only of
                // a null name.
                if (measure != null && !StringUtils.isEmpty(measure.getName())) {
                    log.info(logMessageHandler.handleCollectorStatusMessage(
                            "Cataloging PowerBI Measure: " + measure.getName() + " for table: " + table.getName()));
                    Resource measureResource = getMint(config.getIriBase()).coinPowerBIMeasureUri(config.getContext(),
                            config.getSubContext(), tenantId, datasetId, table.getName(), measure.getName());
                    Resource measureRecordResource = getMint(config.getIriBase()).coinPowerBIMeasureRecordUri(
                            config.getCatalogName(), config.getContext(), config.getSubContext(), tenantId, datasetId, table.getName(),
                            measure.getName());
                    createCatalogRecord(measureRecordResource, measureResource);
                    Resource tableResource = getMint(config.getIriBase()).coinPowerBITableUri(config.getContext(), config.getSubContext(),
                            tenantId, datasetId, table.getName());
                    getCatalogModel().add(tableResource, PowerBiKosTerms.hasMeasure, measureResource);
                    getCatalogModel().add(measureResource, RDF.type, PowerBiKosTerms.PowerBIMeasure);
                    getCatalogModel().add(measureResource, KosTerms.localId, measure.getName());
                    getCatalogModel().add(measureResource, KosTerms.title, measure.getName());
                    addNullableStringLiteralToModel(measureResource, KosTerms.description, measure.getDescription());
                    addNullableStringLiteralToModel(measureResource, PowerBiKosTerms.measureFormatString, measure.getFormatString());
                    addNullableBooleanLiteralToModel(measureResource, PowerBiKosTerms.measureIsHidden, measure.getIsHidden());
                    if (!StringUtils.isEmpty(measure.getExpression())) {
                        getCatalogModel().add(measureResource, PowerBiKosTerms.expression, measure.getExpression());
                        List<DatasetColumnSourceInfo> columnTableList =
                                PowerBIExpressionParser.parsePowerBiColumnExpression(measure.getExpression());
                        columnTableList.forEach(columnTable -> {
                            String parentTableName = columnTable.getTableName() == null ? table.getName()
                                    : columnTable.getTableName();
                            Resource columnResource = getMint(config.getIriBase()).coinPowerBIColumnUri(config.getContext(),
                                    config.getSubContext(), tenantId, datasetId,
                                    parentTableName, columnTable.getColumnName());
                            getCatalogModel().add(measureResource, KosTerms.sourcedDataFrom, columnResource);
                        });
                    }
                } else {
                    log.warn(logMessageHandler.handleWarningMessage("A measure in table " + table.getName()
                            + " in dataset " + datasetId + " has a null name coming from the metadata results. "
                            + "This measure will not be written to the catalog."));
                }
            });
        }
    }

    /**
     * Writes a database source table and its lineage. A SQL source needs a mapping entry, because
     * the parser may connect to the database, and a resolved SELECT gives column lineage. A source
     * with a complete server, database, schema and table gives column lineage by original column
     * name, or a table-level link when there are no columns or unsupported operations were found.
     * Anything else is reported.
     */
    private void collectDatabaseSourceTable(PowerBiCollectorConfig config, String tenantId, String parentId,
                                            DatabaseInfo databaseInfo, Resource powerbiTableResource,
                                            DatabaseConnectionCache connectionCache,
                                            Map<String, Resource> datasetColumnResources,
                                            DataSourceExpressionInfo sourceExpressionInfo,
                                            PowerBITable table) {
        JdbcIriMint jdbcMint = new DefaultJdbcIriMintFactory().createMint(catalogModel, config.getIriBase());
        if (!StringUtils.isEmpty(sourceExpressionInfo.getSqlExpression())) {
            if (databaseInfo.getDatasourceMappingValue() != null) {
                log.debug("Harvesting lineage from SQL statement for Power BI table \"" + table.getName()
                        + "\" using expression: " + sourceExpressionInfo.getSqlExpression());
                final PowerBISourceSQLParser sqlLineageParser = new PowerBISourceSQLParser();
                // The collector context comes from the database type resource, and the column
                // matching later uses its identifier conversion and case rule.
                final JdbcCollectorContext collectorContext = JdbcCollectorContext.Factory.INSTANCE.getContextFor(databaseInfo.getDbTypeResource());
                ParsedSelect parsedSelect = sqlLineageParser.parseLineageFromTableSQL(logMessageHandler, getEventReporter(),
                        catalogModel, getCatalogResource(), connectionFactory, connectionCache, collectorContext,
                        getMint(config.getIriBase()), jdbcMint, tenantId, parentId, powerbiTableResource, table,
                        databaseInfo, sourceExpressionInfo);
                if (parsedSelect != null) {
                    if (parsedSelect.isResolved()) {
                        if (!sourceExpressionInfo.unsupportedOperationsDetected()) {
                            if (ArrayUtils.isNotEmpty(table.getColumns())) {
                                catalogColumnLevelLineageFromSelect(config, datasetColumnResources, jdbcMint, databaseInfo,
                                        sourceExpressionInfo, collectorContext, parsedSelect, table);
                            } else {
                                log.warn(logMessageHandler.handleWarningMessage(
                                        KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                                        "No columns found for Power BI table " + table.getName()
                                                + ", unable to catalog column-level lineage for this table. "
                                                + "Cataloging table-level lineage only.",
                                        "This may occur if the table has no columns or if the columns are not being returned "
                                                + "in the metadata. See the log for more information."));
                            }
                        } else {
                            log.debug(UNSUPPORTED_OPERATIONS_MESSAGE, table.getName());
                        }
                    } else {
                        log.warn(logMessageHandler.handleWarningMessage(
                                KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                                "Unable to harvest lineage from the source SQL statement for Power BI Table \"" + table.getName() + "\". "
                                        + "The SQL statement for the source table could not be resolved.",
                                "Some possible issues may include: a driver may be required and not found, "
                                        + "only a single SELECT statement is supported for parsing SQL for Power BI Tables, "
                                        + "the SELECT statement may also use currently unsupported syntax. "
                                        + "See the log for more information.") + " Table details: " + table);
                    }
                } else {
                    log.warn(logMessageHandler.handleWarningMessage(
                            KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                            "Unable to harvest lineage from the source SQL statement for Power BI Table \""
                                    + table.getName() + "\".",
                            "Validate the credentials are provided in the data source mapping file (specified using the "
                                    + "--datasource-mapping-file option) for the Power BI source for: "
                                    + sourceExpressionInfo.getServer() + ". Also, only a single SELECT statement is supported "
                                    + "for parsing SQL for Power BI Tables. The SELECT statement may also use currently unsupported syntax. "
                                    + "See the log and the documentation for more information.") + " Table details: " + table);
                }
            } else {
                log.warn(logMessageHandler.handleWarningMessage(
                        KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                        "Unable to harvest lineage from the source SQL statement for Power BI Table \"" + table.getName() + "\".",
                        "To resolve SQL statements in Power BI, an entry must be added to the datasource mapping file using the "
                                + "--datasource-mapping-file option using the host or the DSN for the Power BI source using: "
                                + sourceExpressionInfo.getServer() + " " +
                                "and provide the appropriate credentials and connection information.")
                        + " Table details: " + table);
            }
        } else if (sourceExpressionInfo.isCompleteDatabaseSource()) {
            if (!sourceExpressionInfo.unsupportedOperationsDetected()) {
                if (ArrayUtils.isNotEmpty(table.getColumns())) {
                    Arrays.stream(table.getColumns()).forEach(column -> {
                        if (column.getName() != null && !sourceExpressionInfo.columnWasAdded(column.getName())
                                && !column.isCalculated()) {
                            Resource datasetColumnResource = datasetColumnResources.get(column.getName());
                            if (datasetColumnResource != null) {
                                String originalColumnName = sourceExpressionInfo.getOriginalColumnName(column.getName());
                                // For a database without schemas, the database name stands in for
                                // the schema. For example, database "sales" with a table "orders"
                                // is coined as schema "sales", table "orders".
                                String schemaName = sourceExpressionInfo.isSchemalessDatabase()
                                        ? databaseInfo.getDatabaseAsset().getName()
                                        : sourceExpressionInfo.getSchemaName();
                                Resource tableResource = collectDatabaseTable(config, databaseInfo.getDbResource(), schemaName,
                                        sourceExpressionInfo.getTableName(), databaseInfo.getDatabaseAsset(), jdbcMint);
                                Resource columnResource = collectDatabaseColumn(config, sourceExpressionInfo.getTableName(),
                                        schemaName, column.getDataType(), databaseInfo.getDatabaseAsset(),
                                        originalColumnName, jdbcMint);
                                catalogModel.add(tableResource, KosTerms.hasColumn, columnResource);
                                catalogModel.add(datasetColumnResource, KosTerms.sourcedDataFrom, columnResource);
                            } else {
                                log.warn(logMessageHandler.handleWarningMessage(
                                        KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                                        "No matching dataset column found for column " + column.getName()
                                                + ", the expression for the source may contain a currently unsupported "
                                                + "transformation type. No source column can be cataloged."));
                            }
                        }
                    });
                } else {
                    log.warn(logMessageHandler.handleWarningMessage(
                            KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                            "No columns found for Power BI table " + table.getName()
                                    + ", unable to catalog column-level lineage for this table. "
                                    + "Cataloging table-level lineage instead.",
                            "This may occur if the table has no columns or if the columns are not being returned "
                                    + "in the metadata. See the log for more information."));
                    String schemaName = sourceExpressionInfo.isSchemalessDatabase()
                            ? databaseInfo.getDatabaseAsset().getName()
                            : sourceExpressionInfo.getSchemaName();
                    Resource tableResource = collectDatabaseTable(config, databaseInfo.getDbResource(), schemaName,
                            sourceExpressionInfo.getTableName(), databaseInfo.getDatabaseAsset(), jdbcMint);
                    catalogModel.add(powerbiTableResource, KosTerms.sourcedDataFrom, tableResource);
                }
            } else {
                log.debug(UNSUPPORTED_OPERATIONS_MESSAGE, table.getName());
                String schemaName = sourceExpressionInfo.isSchemalessDatabase()
                        ? databaseInfo.getDatabaseAsset().getName()
                        : sourceExpressionInfo.getSchemaName();
                Resource tableResource = collectDatabaseTable(config, databaseInfo.getDbResource(), schemaName,
                        sourceExpressionInfo.getTableName(), databaseInfo.getDatabaseAsset(), jdbcMint);
                catalogModel.add(powerbiTableResource, KosTerms.sourcedDataFrom, tableResource);
            }
        } else {
            log.warn(logMessageHandler.handleWarningMessage(
                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                    "Unable to determine all database information from the source expression for table " + table.getName()
                            + ", unable to collect the source table. This may occur if the table source expression "
                            + "is using a currently unsupported source type or transformation.")
                    + " Table details: " + table);
        }
    }

    /**
     * For each named, non-calculated column the expression did not add, the original name is
     * converted by the database's literal identifier converter and compared with the SELECT's
     * result columns, ignoring case if the database ignores case in SQL. Every source column
     * behind each matching result column is written as a database column and linked. A column with
     * no match only logs a warning.
     */
    private void catalogColumnLevelLineageFromSelect(PowerBiCollectorConfig config,
                                                     Map<String, Resource> datasetColumnResources,
                                                     JdbcIriMint jdbcMint, DatabaseInfo databaseInfo,
                                                     DataSourceExpressionInfo sourceExpressionInfo,
                                                     JdbcCollectorContext collectorContext,
                                                     ParsedSelect parsedSelect, PowerBITable table) {
        Arrays.stream(table.getColumns()).forEach(powerBIColumn -> {
            if (powerBIColumn.getName() != null && !sourceExpressionInfo.columnWasAdded(powerBIColumn.getName())
                    && !powerBIColumn.isCalculated()) {
                String originalColumnName = sourceExpressionInfo.getOriginalColumnName(powerBIColumn.getName());
                Resource datasetColumnResource = datasetColumnResources.get(powerBIColumn.getName());
                if (datasetColumnResource != null) {
                    final String convertedColumnName = collectorContext.getColumnLiteralIdentifierConverter()
                            .convertLiteralIdentifier(originalColumnName);
                    final List<SelectResultColumn> matchingColumns = parsedSelect.getResultColumns().stream()
                            .filter(resultColumn -> resultColumn.getName() != null
                                    && (collectorContext.isIgnoreCaseInSql()
                                    ? resultColumn.getName().equalsIgnoreCase(convertedColumnName)
                                    : resultColumn.getName().equals(convertedColumnName)))
                            .toList();

                    if (matchingColumns.isEmpty()) {
                        log.warn(logMessageHandler.handleWarningMessage(
                                KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                                "The column with name " + powerBIColumn.getName() + " found in the Power BI Table " + table.getName()
                                        + " did not match any columns which were parsed from the SQL expression. The expression for the source "
                                        + "may contain a currently unsupported transformation type, the column may not have been found "
                                        + "in the source database table, or something else went wrong attempting to parse the table expression.",
                                "See the log for more information.") + " Table details: " + table);
                    }
                    matchingColumns.forEach((resultColumn) ->
                            resultColumn.getSourceColumns().forEach(sourceColumn -> {
                                // A source column naming a different database gets its own asset
                                // at the same location, so its table and column IRIs are coined
                                // under that database name instead of the connected one.
                                final DatabaseAsset sourceDatabaseAsset = (sourceColumn.getDatabaseName() != null
                                        && !sourceColumn.getDatabaseName().equals(databaseInfo.getDatabaseAsset().getName()))
                                        ? DatabaseAsset.builder()
                                        .context(config.getContext())
                                        .subContext(config.getSubContext())
                                        .location(databaseInfo.getDatabaseAsset().getLocation())
                                        .id(sourceColumn.getDatabaseName())
                                        .name(sourceColumn.getDatabaseName())
                                        .build()
                                        : databaseInfo.getDatabaseAsset();
                                final String schemaName = sourceExpressionInfo.isSchemalessDatabase()
                                        ? databaseInfo.getDatabaseAsset().getName() : sourceColumn.getSchemaName();
                                Resource tableResource = collectDatabaseTable(config, databaseInfo.getDbResource(), schemaName,
                                        sourceColumn.getTableName(), sourceDatabaseAsset, jdbcMint);
                                // The SQL parse carries no data type, so the column is written
                                // with a null type name.
                                final Resource columnResource = collectDatabaseColumn(config, sourceColumn.getTableName(),
                                        schemaName, null, sourceDatabaseAsset,
                                        sourceColumn.getName(), jdbcMint);
                                catalogModel.add(tableResource, KosTerms.hasColumn, columnResource);
                                catalogModel.add(datasetColumnResource, KosTerms.sourcedDataFrom, columnResource);
                            })
                    );
                } else {
                    log.warn(logMessageHandler.handleWarningMessage(
                            KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                            "Parsed a source database column with name " + powerBIColumn.getName()
                                    + " but no matching column was found in the Power BI Table with that name found for column, "
                                    + "the expression for the source may contain a currently unsupported transformation type "
                                    + "or something went wrong with attempting to parse the table expression.",
                            "See the log for more information."));
                }
            }
        });
    }

    /**
     * Return database instance.
     *
     * @param config                     the collector config
     * @param collectedDatabases         the database collected info
     * @param sourceInfoForExpression    the source info for the expression
     * @return                  the database instance
     */
    private DatabaseInfo getDatabaseInfo(PowerBiCollectorConfig config, Map<DatabaseResourceKey,
            DatabaseInfo> collectedDatabases, DataSourceExpressionInfo sourceInfoForExpression) {
        // Finds the first mapping entry whose name, datasource key or host equals the parsed
        // server ignoring case. Since && binds tighter than ||, each alternative has its own null
        // check.
        DatasourceMappingValue datasourceValue = config.getDatasources() != null && !config.getDatasources().isEmpty()
                ? config.getDatasources().stream()
                .filter(d -> d.getName() != null && d.getName().equalsIgnoreCase(sourceInfoForExpression.getServer())
                        || d.getDatasourceKey() != null &&
                        d.getDatasourceKey().equalsIgnoreCase(sourceInfoForExpression.getServer())
                        || d.getHost() != null && d.getHost().equalsIgnoreCase(sourceInfoForExpression.getServer()))
                .findFirst().orElse(null) : null;
        // The mapped host, when present, replaces the parsed server; the database name falls back
        // to the mapping's default database only when the expression gave none.
        String server = (datasourceValue != null && datasourceValue.getHost() != null) ? datasourceValue.getHost()
                : sourceInfoForExpression.getServer();
        String dbName = sourceInfoForExpression.getDatabaseName();
        if (dbName == null && datasourceValue != null) {
            dbName = datasourceValue.getDefaultDatabaseName();
        }
        Integer port = sourceInfoForExpression.getPort();
        // Splits a "host,port" server value when no port was parsed. For example, "srv01,1433"
        // gives server "srv01" and port 1433, while a non-numeric part after the comma leaves the
        // port null.
        if (port == null && server.contains(",")) {
            String[] serverParams = server.split(",");
            if (serverParams.length > 0) {
                server = serverParams[0];
            }
            if (serverParams.length > 1) {
                final String portParam = serverParams[1];
                try {
                    port = Integer.parseInt(portParam.trim());
                } catch (NumberFormatException ignored) {
                    //ignore as this means the server value is not formatted the normal hostname,port# format
                }
            }
        }
        final String databaseType = sourceInfoForExpression.getDataSourceType();
        final String dbTypeAdjusted;
        // Converts a few parsed type names into the lower-case names the JDBC helpers expect; any
        // other type is only lower-cased. For example, "Sql" becomes "sqlserver" and
        // "AmazonRedshift" becomes "redshift".
        switch (databaseType.toLowerCase(Locale.ROOT)) {
            case "sql" -> dbTypeAdjusted = "sqlserver";
            case "amazonathena" -> dbTypeAdjusted = "athena";
            case "amazonredshift" -> dbTypeAdjusted = "redshift";
            default -> dbTypeAdjusted = databaseType.toLowerCase(Locale.ROOT);
        }
        // The server string may itself be a URL carrying a host and port. Port priority is: the
        // parsed or comma-split port, then the URL's port, then the default port for the type.
        JdbcUrl url = AbstractJdbcCollector.getJdbcUrl(server, dbTypeAdjusted);
        server = url.getHost() != null ? url.getHost() : server;
        port = port == null ? url.getPort() : port;
        if (port == null) {
            port = DatabaseTypeUtil.getDatabaseTypeDefaultPort(dbTypeAdjusted);
        }
        final DatabaseInfo ret;
        // Without a database name there is no key and no database resource, so the caller skips
        // the source table.
        if (dbName != null) {
            DatabaseResourceKey key = new DatabaseResourceKey();
            key.setDbName(dbName);
            key.setPort(port);
            key.setHost(server);
            DatabaseResourceKey finalKey = key;
            // The key is built from host, port and database name, so every table reading the same
            // database, in any workspace, reuses one DatabaseInfo, and collectDatabase runs only
            // for the first one.
            ret = collectedDatabases.computeIfAbsent(key, k ->
                    collectDatabase(config, finalKey, datasourceValue, sourceInfoForExpression, dbTypeAdjusted, k));
        } else {
            log.warn(logMessageHandler.handleWarningMessage(
                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                    "Unable to collect database information because the database name was not able to be determined, "
                            + "this may be due to a source type in the Power BI table expression that is not currently supported, "
                            + "or missing information in the data source mapping file. Source tables within the data source "
                            + sourceInfoForExpression.getServer() + " can not be cataloged.",
                    "See the log for more information. If the source uses an ODBC connection, then add the default database name "
                            + "to the data source mapping file."));
            ret = null;
        }
        return ret;
    }

    /**
     * Create data base instance.
     *
     * @param collectorConfig             - collector config
     * @param databaseInfo                - database information
     * @param datasourceValue             - data source information
     * @param sourceInfoForExpression     - general information for source
     * @param datatabaseType              - database type information
     * @param k                           - resource key
     * @return                    - returns db instance
     */
    private DatabaseInfo collectDatabase(PowerBiCollectorConfig collectorConfig,
                                         DatabaseResourceKey databaseInfo, DatasourceMappingValue datasourceValue,
                                         DataSourceExpressionInfo sourceInfoForExpression, String datatabaseType,
                                         DatabaseResourceKey k) {
        // Writes a database resource with its record, type and connection info and returns the
        // bundle stored in the run-wide map. The location is host plus ":port" when the port is
        // positive, for example "srv01:1433", and only the host otherwise.
        String host = databaseInfo.getHost();
        int port = databaseInfo.getPort();
        String location = host + (port > 0 ? ":" + port : "");
        DatabaseAsset databaseAsset = DatabaseAsset.builder()
                .context(collectorConfig.getContext())
                .subContext(collectorConfig.getSubContext())
                .location(location)
                .id(databaseInfo.getDbName())
                .name(databaseInfo.getDbName())
                .build();
        JdbcIriMint mint = new DefaultJdbcIriMintFactory().createMint(catalogModel, collectorConfig.getIriBase());

        log.info(logMessageHandler.handleCollectorStatusMessage("Cataloging database " + databaseInfo.dbName));

        // The database type resource is taken from Datasource.currentSupportedDbSources by the
        // parsed type, ignoring case, then from DatabaseTypeUtil by the adjusted type; with
        // neither, the database is written without a type and a warning is logged.
        Resource dbTypeResource = Datasource.currentSupportedDbSources.entrySet().stream()
                .filter(entry -> entry.getKey().equalsIgnoreCase(sourceInfoForExpression.getDataSourceType()))
                .map(Map.Entry::getValue).findFirst().orElse(null);
        if (dbTypeResource == null) {
            final DatabaseTypeUtil.DatabaseTypeInfo info = DatabaseTypeUtil.getDatabaseTypeInfo(datatabaseType);
            if (info != null) {
                dbTypeResource = info.getDatabaseTypeResource();
            }
        }
        Resource dbRec = mint.coinDatabaseRecordIri(collectorConfig.getCatalogName(), databaseAsset);
        Resource db = mint.coinDatabaseIri(databaseAsset);
        createCatalogRecord(dbRec, db);
        catalogModel.add(db, RDF.type, KosTerms.Database);
        if (dbTypeResource != null) {
            catalogModel.add(db, KosTerms.hasDatabaseType, dbTypeResource);
        } else {
            log.warn(logMessageHandler.handleWarningMessage(
                    "Unknown or currently unsupported database type encountered " + datatabaseType));
        }
        catalogModel.add(db, KosTerms.localId, databaseInfo.getDbName());

        // The connection info is a blank node, which is acceptable because this method runs at
        // most once per key inside computeIfAbsent.
        Resource databaseConnectionResource = catalogModel.createResource();
        catalogModel.add(db, KosTerms.hasDatabaseConnectionInfo, databaseConnectionResource);
        catalogModel.add(databaseConnectionResource, RDF.type, KosTerms.DatabaseConnectionInfo);
        catalogModel.add(databaseConnectionResource, KosTerms.databaseName, databaseInfo.getDbName());
        catalogModel.add(databaseConnectionResource, KosTerms.databaseServer, databaseInfo.getHost());
        catalogModel.add(databaseConnectionResource, KosTerms.databasePort,
                ResourceFactory.createTypedLiteral(Integer.valueOf(databaseInfo.getPort())));
        return new DatabaseInfo(db, dbTypeResource, databaseAsset, datasourceValue, k);
    }

    /**
     * Create generic data table source.
     *
     * @param collectorConfig             - collector config
     * @param datasetColumnResources      - dataset table columns
     * @param id                          - resource id
     * @param sourceInfoForExpression     - general attributes information for source
     * @param table                       - PowerBI table
     * @param powerbiTableResource        - PowerBI resource data table
     * @return - returns resource
     */
    private Resource collectGenericTableSource(PowerBiCollectorConfig collectorConfig,
                                               Map<String, Resource> datasetColumnResources, String id,
                                               DataSourceExpressionInfo sourceInfoForExpression, PowerBITable table,
                                               Resource powerbiTableResource) {
        // Writes a generic tabular data source for a source that is neither a database, a file nor
        // a DSN. It is identified by context, sub context and the parsed source key, which also
        // serves as its local id and title, and a table is written under it when the Power BI
        // table has a name.
        GenericIdentifiableAsset tableSourceAsset = GenericIdentifiableAsset.builder()
                .context(collectorConfig.getContext())
                .subContext(collectorConfig.getSubContext())
                .parentIdentifier(id)
                .build();
        CatalogIriMint mint = new DefaultCatalogIriMintFactory().createMint(catalogModel, collectorConfig.getIriBase());
        Resource recResource = mint.coinGenericDataResourceRecordIri(collectorConfig.getCatalogName(), tableSourceAsset);
        Resource resource = mint.coinGenericDataResourceIri(tableSourceAsset);
        createCatalogRecord(recResource, resource);
        getCatalogModel().add(resource, KosTerms.localId, id);
        getCatalogModel().add(resource, KosTerms.title, id);
        getCatalogModel().add(resource, RDF.type, KosTerms.TabularDataSource);
        if (table != null && table.getName() != null) {
            Resource tableResource = collectGenericTable(collectorConfig, id, datasetColumnResources,
                    sourceInfoForExpression, table, tableSourceAsset, mint, powerbiTableResource);
            getCatalogModel().add(resource, KosTerms.hasTable, tableResource);
        }
        return resource;
    }

    /**
     * Create generic column.
     *
     * @param collectorConfig          - collector config
     * @param datasetColumnResources   - dataset table columns
     * @param tableName                - table name
     * @param parentAsset              - parent data base asset
     * @param parentResource           - parent resource
     * @param sourceInfoForExpression  - general attributes information for source
     * @param column                   - column
     * @param mint                     - catalog IRI mint
     */
    private void collectGenericColumn(PowerBiCollectorConfig collectorConfig,
                                      Map<String, Resource> datasetColumnResources, String tableName,
                                      IdentifiableAsset parentAsset, Resource parentResource,
                                      DataSourceExpressionInfo sourceInfoForExpression, PowerBIColumn column,
                                      CatalogIriMint mint) {
        // Writes one source column under a generic or file parent, using the original pre-rename
        // name, and links the Power BI column to it. Unnamed, calculated and expression-added
        // columns are skipped, and no link is made when the Power BI column is missing from the
        // map.
        if (column.getName() != null && !sourceInfoForExpression.columnWasAdded(column.getName())
                && !column.isCalculated()) {
            String originalColumnName = sourceInfoForExpression.getOriginalColumnName(column.getName());
            String columnType = column.getDataType();
            Resource columnResource = mint.coinGenericTableColumnIri(parentAsset, tableName, originalColumnName);
            Resource columnRec = mint.coinGenericTableColumnRecordIri(collectorConfig.getCatalogName(), parentAsset, tableName,
                    originalColumnName);
            log.info(logMessageHandler.handleCollectorStatusMessage("Cataloging column " + tableName + "." +
                    originalColumnName + ": " + columnResource.getURI()));
            createCatalogRecord(columnRec, columnResource);

            getCatalogModel().add(columnResource, RDF.type, KosTerms.Column);
            getCatalogModel().add(columnResource, KosTerms.localId, ResourceFactory.createStringLiteral(originalColumnName));
            getCatalogModel().add(columnResource, KosTerms.title, ResourceFactory.createStringLiteral(originalColumnName));
            addNullableStringLiteralToModel(columnResource, KosTerms.columnTypeName, columnType);

            getCatalogModel().add(parentResource, KosTerms.hasColumn, columnResource);
            Resource datasetColumnResource = datasetColumnResources.get(column.getName());
            if (datasetColumnResource != null) {
                catalogModel.add(datasetColumnResource, KosTerms.sourcedDataFrom, columnResource);
            }
        }
    }

    /**
     * Create column for database source
     *
     * @param collectorConfig  - collector config
     * @param tableName        - table name
     * @param schema           - schema name
     * @param columnType       - column type
     * @param databaseAsset    - data base asset
     * @param originalColumnName - original column name
     * @param mint             - resource data
     * @return - returns resource which is database column
     */
    private Resource collectDatabaseColumn(PowerBiCollectorConfig collectorConfig, String tableName, String schema,
                                           String columnType, DatabaseAsset databaseAsset, String originalColumnName,
                                           JdbcIriMint mint) {
        // getJDBCType is called with a fallback of -1, and the result is mapped to a type resource
        // through JDBC_TYPE_MAP, even when the column type name is null.
        JDBCType dataType = AbstractJdbcCollector.getJDBCType(columnType, -1);
        Resource columnResource = mint.coinColumnUri(databaseAsset, schema, tableName, originalColumnName);
        Resource columnRec = mint.coinColumnRecordUri(collectorConfig.getCatalogName(), databaseAsset, schema, tableName,
                originalColumnName);
        log.info(logMessageHandler.handleCollectorStatusMessage("Cataloging column " +
                (schema != null ? schema + "." : "") + tableName + "." +
                originalColumnName + ": " + columnResource.getURI()));
        createCatalogRecord(columnRec, columnResource);

        getCatalogModel().add(columnResource, RDF.type, KosTerms.DatabaseColumn);
        getCatalogModel().add(columnResource, KosTerms.localId, ResourceFactory.createStringLiteral(originalColumnName));
        getCatalogModel().add(columnResource, KosTerms.hasJdbcType, AbstractJdbcCollector.JDBC_TYPE_MAP.get(dataType));
        addNullableStringLiteralToModel(columnResource, KosTerms.columnTypeName, columnType);
        return columnResource;
    }

    /**
     * @param collectorConfig  - collector config
     * @param datasetColumnResources - dataset table columns
     * @param filePath -  file path
     * @param sourceInfoForExpression - general attributes information for source
     * @param table -  PowerBI table
     * @param powerBiTableResource - PowerBI resource data table
     * @return - returns resource with file
     */
    @VisibleForTesting
    protected Resource collectTabularFile(PowerBiCollectorConfig collectorConfig,
                                          Map<String, Resource> datasetColumnResources, String filePath,
                                          DataSourceExpressionInfo sourceInfoForExpression, PowerBITable table,
                                          Resource powerBiTableResource) {
        // Writes a file source from a path or URL. The parent path supplies the directory
        // components and the URL host the location, both forming the container asset. A directory
        // resource is added only when a parent name exists. Columns are then linked by original
        // name, or the whole table is linked when there are no columns or unsupported operations
        // were found. An empty file name writes nothing and returns null.
        log.info(logMessageHandler.handleCollectorStatusMessage("Cataloging tabular file " + filePath));

        CatalogIriMint mint = new DefaultCatalogIriMintFactory().createMint(catalogModel, collectorConfig.getIriBase());
        SplitFileInfo fileInfo = splitFilePath(filePath);
        List<String> directoryNames = new ArrayList<>();
        if (fileInfo.getParentPath() != null) {
            // Each element of the parent path becomes one directory component. For example,
            // "/share/data" gives the components "share" and "data"; the root itself is not an
            // element.
            fileInfo.getParentPath().forEach(eachPath -> directoryNames.add(eachPath.getFileName().toString()));
        } else {
            log.warn(logMessageHandler.handleWarningMessage("Unable to determine parent directory path for file " + filePath));
        }
        final Resource fileResource;
        if (!StringUtils.isEmpty(fileInfo.getFileName())) {
            FileContainerAsset fileContainerAsset = FileContainerAsset.builder()
                    .location(fileInfo.getHost())
                    .context(collectorConfig.getContext())
                    .subContext(collectorConfig.getSubContext())
                    .orderedPathComponents(directoryNames.toArray(new String[]{}))
                    .build();

            fileResource = mint.coinGenericTableIri(fileContainerAsset, fileInfo.getFileName());
            Resource fileRecordResource = mint.coinGenericTableRecordIri(collectorConfig.getCatalogName(),
                    fileContainerAsset, fileInfo.getFileName());
            createCatalogRecord(fileRecordResource, fileResource);
            catalogModel.add(fileResource, RDF.type, KosTerms.TabularFile);
            catalogModel.add(fileResource, KosTerms.localId, ResourceFactory.createStringLiteral(filePath));
            catalogModel.add(fileResource, KosTerms.title, ResourceFactory.createStringLiteral(fileInfo.getFileName()));

            if (!StringUtils.isEmpty(fileInfo.getParentName())) {
                // create directory if there's a parent name
                Resource directoryResource = mint.coinFileContainerIri(fileContainerAsset);
                Resource directoryRecResource = mint.coinFileContainerRecordIri(collectorConfig.getCatalogName(), fileContainerAsset);
                createCatalogRecord(directoryRecResource, directoryResource);
                catalogModel.add(directoryResource, RDF.type, KosTerms.FileContainer);
                catalogModel.add(directoryResource, KosTerms.title, fileInfo.getParentName());
                catalogModel.add(directoryResource, KosTerms.localId, fileInfo.getParentName());
                catalogModel.add(directoryResource, KosTerms.hasFile, fileResource);
                if (fileInfo.getHost() != null) {
                    catalogModel.add(directoryResource, KosTerms.serverName, fileInfo.getHost());
                }
            }
            // The parsed info is allowed to be null here, and then only a table-level link is
            // made.
            if (sourceInfoForExpression != null && !sourceInfoForExpression.unsupportedOperationsDetected()) {
                if (ArrayUtils.isNotEmpty(table.getColumns())) {
                    Arrays.stream(table.getColumns()).forEach(column -> {
                        collectGenericColumn(collectorConfig, datasetColumnResources, fileInfo.getFileName(),
                                fileContainerAsset, fileResource, sourceInfoForExpression, column, mint);
                    });
                } else {
                    log.warn(logMessageHandler.handleWarningMessage(
                            KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                            "No columns found for Power BI table " + table.getName()
                                    + ", unable to catalog column-level lineage for this table. "
                                    + "Cataloging table-level lineage instead.",
                            "This may occur if the table has no columns or if the columns are not being returned "
                                    + "in the metadata. See the log for more information."));
                    catalogModel.add(powerBiTableResource, KosTerms.sourcedDataFrom, fileResource);
                }
            } else {
                log.debug(UNSUPPORTED_OPERATIONS_MESSAGE, table.getName());
                catalogModel.add(powerBiTableResource, KosTerms.sourcedDataFrom, fileResource);
            }
        } else {
            fileResource = null;
            log.warn(logMessageHandler.handleWarningMessage("Unable to determine file name for file "
                    + filePath + ", this file will not be added to the catalog."));
        }
        return fileResource;
    }

    /**
     * Splits a path into host, parent path, parent name and file name. For a URL, the host and the
     * path part are taken from the URI. Separators are then converted to the running system's
     * separator, so Windows-style and Unix-style paths both split. If the URI or the path is
     * malformed, the whole input is used as the file name.
     */
    private SplitFileInfo splitFilePath(String filePath) {
        String server = null;
        String parentName = null;
        Path parentPath = null;
        String fileName;
        try {
            if (URL_FILE_PATTERN.matcher(filePath).matches()) {
                URI test = URI.create(filePath);
                server = test.getHost();
                filePath = test.getPath();
            }

            final String modifiedPath;
            // On Windows, forward slashes become backslashes; elsewhere, backslashes become
            // slashes. For example, "C:\data\sales.csv" on a Unix system gives file name
            // "sales.csv" and parent "C:/data".
            if (System.getProperty("os.name").startsWith("Windows")) {
                modifiedPath = filePath.replace('/', File.separatorChar);
            } else {
                modifiedPath = filePath.replace('\\', File.separatorChar);
            }
            Path path = Paths.get(modifiedPath);
            fileName = path.getFileName().toString();
            parentPath = path.getParent();
            // The parent name is cut from the unconverted path up to the last occurrence of the
            // file name, so it keeps the original separators and a trailing separator, for example
            // "C:\data\".
            if (filePath.contains(fileName)) {
                parentName = filePath.substring(0, filePath.lastIndexOf(fileName));
            } else if (parentPath != null) {
                parentName = parentPath.toString();
            }
        } catch (IllegalArgumentException e) {
            log.warn(logMessageHandler.handleWarningMessage(
                    KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Other,
                    "An error occurred while trying to determine the parent for the file " + filePath, "See the log for more information.", e), e);
            fileName = filePath;
        }
        return new SplitFileInfo(server, parentPath, parentName, fileName);
    }

    /**
     * Collecting data source as tables
     * @param collectorConfig - arguments upon invoking collector
     * @param datasetColumnResources - dataset table columns
     * @param parentName -  parent resource name like dataset name, workspace name etc.
     * @param sourceInfoForExpression - general attributes information for source
     * @param table - powerbi table
     * @param parentAsset -  parent asset
     * @param mint - powerbi mint
     * @param powerBiTableResource - PowerBI resource data table
     * @return - resource with table
     */
    private Resource collectGenericTable(PowerBiCollectorConfig collectorConfig, String parentName,
                                         Map<String, Resource> datasetColumnResources,
                                         DataSourceExpressionInfo sourceInfoForExpression, PowerBITable table,
                                         IdentifiableAsset parentAsset, CatalogIriMint mint,
                                         Resource powerBiTableResource) {
        // Writes a table under a generic or file parent asset. The parent name is used only in the
        // log message. Columns are linked as in collectTabularFile, with the same table-level
        // fallback.
        String tableName = table.getName();
        Resource tableResource = mint.coinGenericTableIri(parentAsset, tableName);
        Resource tableRecordResource = mint.coinGenericTableRecordIri(collectorConfig.getCatalogName(), parentAsset, tableName);
        log.info(logMessageHandler.handleCollectorStatusMessage(
                String.format("Cataloging table %s in %s: %s", tableName, parentName, tableResource.getURI())));
        createCatalogRecord(tableRecordResource, tableResource);
        catalogModel.add(tableResource, RDF.type, KosTerms.Table);
        catalogModel.add(tableResource, KosTerms.localId, ResourceFactory.createStringLiteral(tableName));
        if (table.getDescription() != null) {
            getCatalogModel().add(tableResource, KosTerms.description, table.getDescription());
        }
        if (!sourceInfoForExpression.unsupportedOperationsDetected()) {
            if (ArrayUtils.isNotEmpty(table.getColumns())) {
                Arrays.stream(table.getColumns()).forEach(column -> {
                    collectGenericColumn(collectorConfig, datasetColumnResources, tableName, parentAsset, tableResource,
                            sourceInfoForExpression, column, mint);
                });
            } else {
                log.warn(logMessageHandler.handleWarningMessage(
                        KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                        "No columns found for Power BI table " + table.getName()
                                + ", unable to catalog column-level lineage for this table. "
                                + "Cataloging table-level lineage instead.",
                        "This may occur if the table has no columns or if the columns are not being returned in "
                                + "the metadata. See the log for more information."));
                catalogModel.add(powerBiTableResource, KosTerms.sourcedDataFrom, tableResource);
            }
        } else {
            log.debug(UNSUPPORTED_OPERATIONS_MESSAGE, tableName);
            catalogModel.add(powerBiTableResource, KosTerms.sourcedDataFrom, tableResource);
        }
        return tableResource;
    }

    /**
     * Collecting physical table of data base
     * @param collectorConfig - arguments upon invoking collector
     * @param db - database resource
     * @param schemaName - schema name
     * @param tableName -  table name
     * @param databaseAsset - data base asset
     * @param mint - jdbc mint
     * @return - resource with database table
     */
    private Resource collectDatabaseTable(PowerBiCollectorConfig collectorConfig, Resource db, String schemaName,
                                          String tableName, DatabaseAsset databaseAsset,
                                          JdbcIriMint mint) {
        // Writes a database table once. Any existing catalog record pointing at the table's IRI
        // marks it as done, so later calls return the IRI without adding the schema and database
        // links again.
        Resource tableResource = mint.coinTableUri(databaseAsset, schemaName, tableName);
        if (!catalogModel.contains(null, KosTerms.catalogsResource, tableResource)) {
            Resource tableRecordResource = mint.coinTableRecordUri(collectorConfig.getCatalogName(), databaseAsset, schemaName, tableName);
            createCatalogRecord(tableRecordResource, tableResource);
            log.info(logMessageHandler.handleCollectorStatusMessage(
                    String.format("Cataloging %s %s in schema %s: %s", "table", tableName, schemaName, tableResource.getURI())));
            catalogModel.add(tableResource, RDF.type, KosTerms.DatabaseTable);
            catalogModel.add(tableResource, KosTerms.localId, ResourceFactory.createStringLiteral(tableName));
            // A null schema, which happens when neither the expression nor the SQL parse names
            // one, attaches the table directly to the database.
            if (schemaName != null) {
                Resource tableParentSchemaResource = mint.coinDbSchemaUri(databaseAsset, schemaName);
                catalogModel.add(tableParentSchemaResource, RDF.type, KosTerms.DatabaseSchema);
                catalogModel.add(tableParentSchemaResource, KosTerms.localId, schemaName);
                catalogModel.add(db, KosTerms.hasSchema, tableParentSchemaResource);
                catalogModel.add(tableParentSchemaResource, KosTerms.hasTable, tableResource);
            }
            catalogModel.add(db, KosTerms.hasTable, tableResource);
        }
        return tableResource;
    }

    /**
     * Collecting physical table of PowerBI
     * @param collectorConfig - collector config
     * @param tenantId - tenant id
     * @param parentId - parent resource id
     * @param tableName - table name
     * @return - resource with powerBI table
     */
    private Resource collectPowerBITable(PowerBiCollectorConfig collectorConfig, String tenantId, String parentId,
                                         String tableName) {
        // Coins a Power BI table IRI from its parent id and name. The record, local id, title and
        // type are written only the first time, though every call logs a status message.
        Resource tableResource = getMint(collectorConfig.getIriBase()).coinPowerBITableUri(collectorConfig.getContext(),
                collectorConfig.getSubContext(), tenantId, parentId, tableName);
        log.info(logMessageHandler.handleCollectorStatusMessage(
                String.format("Cataloging PowerBI Data Source/Dataflow table %s with parent resource %s: %s",
                        tableName, parentId, tableResource.getURI())));
        if (!catalogModel.contains(null, KosTerms.catalogsResource, tableResource)) {
            Resource tableRecordResource = getMint(collectorConfig.getIriBase()).coinPowerBITableRecordUri(collectorConfig.getCatalogName(),
                    collectorConfig.getContext(), collectorConfig.getSubContext(), tenantId, parentId, tableName);
            createCatalogRecord(tableRecordResource, tableResource);
            getCatalogModel().add(tableResource, KosTerms.localId, tableName);
            addNullableStringLiteralToModel(tableResource, KosTerms.title, tableName);
            getCatalogModel().add(tableResource, RDF.type, PowerBiKosTerms.PowerBITable);
        }
        return tableResource;
    }

    /**
     * Creating column which is attached to PowerBI table
     * @param collectorConfig - collector arguments
     * @param tenantId - tenant id
     * @param tableParentId - parent id to which this column is belong to
     * @param tableName - powerbi table
     * @param columnName - column name of powerbi table
     * @param dataType -  data type
     * @return - resource along with column
     */
    private Resource collectPowerBIColumn(PowerBiCollectorConfig collectorConfig, String tenantId, String tableParentId,
                                          String tableName, String columnName, String dataType) {
        // Coins and writes a Power BI column on every call, without an existence check. Repeated
        // calls for the same column add the same statements again, and a Jena model keeps each
        // statement only once.
        Resource columnResource = getMint(collectorConfig.getIriBase()).coinPowerBIColumnUri(collectorConfig.getContext(),
                collectorConfig.getSubContext(), tenantId, tableParentId,
                tableName, columnName);
        log.info(logMessageHandler.handleCollectorStatusMessage("Cataloging PowerBI Data Source/Dataflow column "
                + tableName + "." + columnName + ": " + columnResource.getURI()));
        Resource columnRecordResource = getMint(collectorConfig.getIriBase()).coinPowerBIColumnRecordUri(collectorConfig.getCatalogName(),
                collectorConfig.getContext(), collectorConfig.getSubContext(), tenantId, tableParentId,
                tableName, columnName);
        createCatalogRecord(columnRecordResource, columnResource);
        getCatalogModel().add(columnResource, KosTerms.localId, columnName);
        addNullableStringLiteralToModel(columnResource, KosTerms.title, columnName);
        catalogModel.add(columnResource, RDF.type, PowerBiKosTerms.PowerBIColumn);
        addNullableStringLiteralToModel(columnResource, PowerBiKosTerms.dataType, dataType);
        return columnResource;
    }

    /**
     * Creating dashboards for powerbi based on group(workspace)
     * @param collectorConfig  - collector config
     * @param tenantId -  tenant id
     * @param group -  powerbi group
     */
    private void collectDashboards(PowerBiCollectorConfig collectorConfig, String tenantId, Group group) {
        // A null group lists the user's own workspace; then no workspace resource is coined and
        // dashboards are cataloged without a workspace link.
        Dashboards dashboards = api.getDashboardsInGroup(group);
        if (dashboards != null && dashboards.getValue() != null) {
            Resource groupResource = group == null ? null
                    : collectPowerBIObject(collectorConfig, tenantId, group, PowerBiKosTerms.PowerBIWorkspace);
            Arrays.stream(dashboards.getValue()).forEach(dashboard -> {
                Resource dashboardResource = collectDashboard(collectorConfig, tenantId, group, dashboard, null);
                if (groupResource != null && dashboardResource != null) {
                    catalogModel.add(groupResource, KosTerms.hasMemberAnalyticalResource, dashboardResource);
                }
            });
        }
    }

    /**
     * Collecting dashboard detail which is used to cataloging app if needed
     * @param collectorConfig  - collector config
     * @param tenantId -  tenant id
     * @param group - powerbi group
     * @param dashboard - powerbi dashboard
     * @return -  powerbi dashboard resource
     */
    private Resource collectDashboard(PowerBiCollectorConfig collectorConfig, String tenantId, Group group,
                                      Dashboard dashboard, AbstractPowerBIApi powerBIApi) {
        // Writes a dashboard, its URLs and its tiles. Tiles are read through the admin client when
        // one is passed and through the main client otherwise. Each tile is linked to the report
        // and dataset it shows by IRIs coined without records.
        Resource dashboardResource = collectPowerBIObject(collectorConfig, tenantId, dashboard,
                PowerBiKosTerms.PowerBIDashboard);
        if (dashboardResource != null) {
            collectUrlProperty(dashboardResource, "dashboard", dashboard.getId(), KosTerms.externalUrl, dashboard.getWebUrl());
            collectUrlProperty(dashboardResource, "dashboard", dashboard.getId(), PowerBiKosTerms.embedUrl, dashboard.getEmbedUrl());

            Tiles tiles = powerBIApi!=null?powerBIApi.getTiles(group != null ? group.getId() : null, dashboard.getId())
                    :api.getTiles(group != null ? group.getId() : null, dashboard.getId());
            if (tiles != null && tiles.getValue() != null) {
                Arrays.stream(tiles.getValue()).forEach(tile -> {
                    Resource tileResource = collectPowerBIObject(collectorConfig, tenantId, tile,
                            PowerBiKosTerms.PowerBIDashboardTile);
                    if (tileResource != null) {
                        catalogModel.add(dashboardResource, KosTerms.hasDashboardTile, tileResource);
                        collectUrlProperty(tileResource, "dashboard tile", tile.getId(), PowerBiKosTerms.embedUrl, tile.getEmbedUrl());
                        if (tile.getReportId() != null) {
                            Resource referencedReportResource = getMint(collectorConfig.getIriBase()).coinPowerBIObjectUri(collectorConfig.getContext(),
                                    collectorConfig.getSubContext(), tenantId, tile.getReportId(),
                                    PowerBIObjectType.Report);
                            getCatalogModel().add(tileResource, KosTerms.isDashboardTileFor, referencedReportResource);
                        }
                        // Text and image tiles have no dataset.
                        if (!StringUtils.isEmpty(tile.getDatasetId())) {
                            Resource datasetResource = getMint(collectorConfig.getIriBase()).coinPowerBIObjectUri(collectorConfig.getContext(),
                                    collectorConfig.getSubContext(), tenantId, tile.getDatasetId(),
                                    PowerBIObjectType.Dataset);
                            getCatalogModel().add(tileResource, KosTerms.usesDataFrom, datasetResource);
                        }
                    }
                });
            }
        }
        return dashboardResource;
    }

    /**
     * Creating reports for powerbi based on group(workspace)
     * @param collectorConfig  - collector config
     * @param tenantId -  tenant id
     * @param group -  powerbi group
     */
    private void collectReports(PowerBiCollectorConfig collectorConfig, String tenantId, Group group) {
        Reports reports = api.getReportsInGroup(group);
        if (reports != null && reports.getValue() != null) {
            Resource groupResource = group == null ? null
                    : collectPowerBIObject(collectorConfig, tenantId, group, PowerBiKosTerms.PowerBIWorkspace);
            Arrays.stream(reports.getValue()).forEach(report -> {
                Resource reportResource = collectReport(collectorConfig, tenantId, group, report);
                if (groupResource != null && reportResource != null) {
                    catalogModel.add(groupResource, KosTerms.hasMemberAnalyticalResource, reportResource);
                }
            });
        }
    }

    /**
     * Cataloging report for particular group(workspace)
     *
     * @param collectorConfig - collector config
     * @param tenantId -  tenant id
     * @param group -  powerbi group
     * @param report - powerbi report
     * @return -  resource for report
     */
    Resource collectReport(PowerBiCollectorConfig collectorConfig, String tenantId, Group group, Report report) {
        // Writes a report with its URLs, its dataset link and its report type. Pages are added
        // only when the report type is "PowerBIReport", and a PNG preview image only when image
        // collection is enabled. The group only selects the workspace for the page and export
        // calls, and a null group targets the user's own workspace.
        Resource reportResource = collectPowerBIObject(collectorConfig, tenantId, report, PowerBiKosTerms.PowerBIReport);

        if (reportResource != null) {
            collectUrlProperty(reportResource, "report", report.getId(), KosTerms.externalUrl, report.getWebUrl());
            collectUrlProperty(reportResource, "report", report.getId(), PowerBiKosTerms.embedUrl, report.getEmbedUrl());
            String datasetId = report.getDatasetId();
            if (datasetId != null && !datasetId.isEmpty()) {
                Resource datasetResource = getMint(collectorConfig.getIriBase())
                        .coinPowerBIObjectUri(collectorConfig.getContext(), collectorConfig.getSubContext(),
                                tenantId, report.getDatasetId(),
                                PowerBIObjectType.Dataset);
                catalogModel.add(reportResource, KosTerms.usesDataFrom, datasetResource);
            }

            // The type resource may be null for an unrecognized type string, and then no statement
            // is added.
            addNullableResourceToModel(reportResource, PowerBiKosTerms.hasReportType,
                    PowerBiReportType.getReportTypeResource(report.getReportType()));

            if (report.getReportType().equals("PowerBIReport")) {
                // Retrieving Pages for PowerBI reports because it's one of ReportType -> (PowerBIReport)
                Pages pages = api.getPages(group != null ? group.getId() : null, report.getId());
                if (pages != null && pages.getValue() != null) {
                    Arrays.stream(pages.getValue()).forEach(page -> collectPage(collectorConfig, tenantId, page,
                            report, reportResource));
                }
            }

            if (collectorConfig.isImageCollection()) {
                //add preview image of report
                byte[] previewImageBytes = api.getFileFromExport(group != null ? group.getId() : null,
                        report.getId(), String.valueOf(ExportFileFormat.PNG));
                if (previewImageBytes != null) {
                    // The image is a blank node carrying a data URI typed as xsd:anyURI, so the
                    // preview lives in the catalog without any separate file.
                    Resource previewImageResource = catalogModel.createResource();
                    catalogModel.add(previewImageResource, RDF.type, KosTerms.Image);
                    catalogModel.add(previewImageResource, KosTerms.externalUrl,
                            ResourceFactory.createTypedLiteral(getBase64EncodedData(previewImageBytes), XSDDatatype.XSDanyURI));
                    catalogModel.add(reportResource, KosTerms.hasPreviewImage, previewImageResource);
                } else {

                    log.warn(logMessageHandler.handleWarningMessage(
                            KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Other,
                            "Unable to retrieve preview image for report with name " + report.getName() +
                                    " and id " + report.getId() +
                                    ". The credentials used may not have access to export report or an error might have occurred",
                            "See the log for more information."));
                }
            }
        }
        return reportResource;
    }

    /**
     * Report preview image.
     * @param data    the passed data
     * @return        a base 64 representation
     */
    private String getBase64EncodedData(byte[] data) {
        // Builds a PNG data URI. For example, the bytes {1, 2, 3} give
        // "data:image/png;base64,AQID".
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(data);
    }

    /**
     * Cataloging general PowerBI data.
     * @param collectorConfig       the collector config
     * @param tenantId              the tenant id
     * @param object                the object
     * @param kosTypeResource       the type resource
     * @return                      the resource
     */
    private Resource collectPowerBIObject(PowerBiCollectorConfig collectorConfig, String tenantId,
                                          PowerBIIdentifiableObject object, Resource kosTypeResource) {
        // Coins an IRI from the object's id and its own type. Only the first call writes the
        // record, local id, title and type, so the title comes from the first object seen with
        // that id. A null id returns null, and every caller checks for that before linking.
        Resource objectResource = null;
        if (object.getId() != null) {
            objectResource = getMint(collectorConfig.getIriBase())
                    .coinPowerBIObjectUri(collectorConfig.getContext(), collectorConfig.getSubContext(),
                            tenantId, object.getId(), object.getType());
            if (!catalogModel.contains(null, KosTerms.catalogsResource, objectResource)) {
                Resource objectRecordResource = getMint(collectorConfig.getIriBase())
                        .coinPowerBIObjectRecordUri(collectorConfig.getCatalogName(), collectorConfig.getContext(),
                                collectorConfig.getSubContext(), tenantId, object.getId(), object.getType());
                createCatalogRecord(objectRecordResource, objectResource);
                getCatalogModel().add(objectResource, KosTerms.localId, object.getId());
                addNullableStringLiteralToModel(objectResource, KosTerms.title, object.getName());
                getCatalogModel().add(objectResource, RDF.type, kosTypeResource);
            }
        } else {
            log.debug("An object of type " + kosTypeResource + " was found with no ID. This object will not be written to the catalog.");
        }
        return objectResource;
    }

    private void collectPage(PowerBiCollectorConfig collectorConfig, String tenantId, Page page,
                             Report parentReport, Resource parentReportResource) {
        // Pages get no id of their own here, so one is made from the report id and the page order;
        // for example, report "r1" and order 0 give "r1-page-0". Two pages of one report with the
        // same order share an IRI.
        String pageId = parentReport.getId() + "-page-" + page.getOrder();
        Resource pageResource = getMint(collectorConfig.getIriBase())
                .coinPowerBIObjectUri(collectorConfig.getContext(), collectorConfig.getSubContext(),
                        tenantId, pageId, PowerBIObjectType.Page);
        if (!catalogModel.contains(null, KosTerms.catalogsResource, pageResource)) {
            Resource pageRecordResource = getMint(collectorConfig.getIriBase())
                    .coinPowerBIObjectRecordUri(collectorConfig.getCatalogName(), collectorConfig.getContext(),
                            collectorConfig.getSubContext(), tenantId, pageId, PowerBIObjectType.Page);
            createCatalogRecord(pageRecordResource, pageResource);
            getCatalogModel().add(pageResource, KosTerms.localId, pageId);
            String title = page.getDisplayName() != null ? page.getDisplayName() : page.getName();
            addNullableStringLiteralToModel(pageResource, KosTerms.title, title);
            getCatalogModel().add(pageResource, RDF.type, PowerBiKosTerms.PowerBIReportPage);
        }
        // The report link is added on every call, including when the page was already cataloged
        // from another path.
        getCatalogModel().add(parentReportResource, PowerBiKosTerms.hasReportPage, pageResource);
    }

    /**
     * Adds a URL as an xsd:anyURI literal. A value the URL class rejects, or one that cannot be
     * turned into a URI, only logs a warning, so a bad link never stops its object from being
     * cataloged.
     */
    private void collectUrlProperty(Resource parent, String resourceTypeName, String resourceId,
                                    Property urlPredicate, String url) {
        try {
            catalogModel.add(parent, urlPredicate, RdfUtil.makeAnyUriLiteral(catalogModel, new URL(url)));
        } catch (MalformedURLException | URISyntaxException mfe) {
            log.warn(logMessageHandler.handleWarningMessage("Unable to create url resource for " + resourceTypeName + " " + resourceId
                    + ", attempted url was " + url));
        }
    }

    /**
     * Checks if both inclusion and exclusion parameters are defined and logs a warning message.
     * Inclusion takes precedence over exclusion. This implicit behavior can be confusing for the end user.
     * @param workspaceNames                list of workspaces to be included when collecting data
     */
    private void includeExcludeWarningMessage(Set<String> workspaceNames) {
        // Receives the exclusion set and warns only when it is non-empty, since it is called only
        // when inclusions exist.
        if (!workspaceNames.isEmpty()) {
            log.warn(logMessageHandler.handleWarningMessage(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration,
                    "Workspace(s) will be ignored from exclusion because inclusion is defined: "
                            + String.join(", ", workspaceNames)));
        }
    }

    @Override
    protected final String getCollectorName() {
        return COLLECTOR_NAME;
    }

    @Override
    protected final String getCollectorCategory() {
        return "PowerBI";
    }

    /**
     * Identifies a database in the run-wide map by host, port and database name. Equality and hash
     * use all three fields and are case-sensitive, so "SRV01" and "srv01" are two databases. The
     * key is mutable, so its fields must not change after it has been put in a map.
     */
    public static final class DatabaseResourceKey {
        private String host;
        private int port;
        private String dbName;

        public String getHost() {
            return this.host;
        }

        public int getPort() {
            return this.port;
        }

        public String getDbName() {
            return this.dbName;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public void setDbName(String dbName) {
            this.dbName = dbName;
        }

        /**
         * The port is compared first, then host and database name, each with a null-safe equals in
         * which two nulls count as equal.
         */
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof DatabaseResourceKey other)) {
                return false;
            } else if (this.getPort() != other.getPort()) {
                return false;
            } else {
                Object this$host = this.getHost();
                Object other$host = other.getHost();
                if (this$host == null) {
                    if (other$host != null) return false;
                } else if (!this$host.equals(other$host)) {
                    return false;
                }
                Object this$dbName = this.getDbName();
                Object other$dbName = other.getDbName();
                if (this$dbName == null) {
                    if (other$dbName != null) return false;
                } else if (!this$dbName.equals(other$dbName)) {
                    return false;
                }
                return true;
            }
        }

        /**
         * Combines the port, host and database name with the multiplier 59, and a null field
         * contributes 43. For example, port 1433 with null host and name gives ((59 + 1433) × 59 +
         * 43) × 59 + 43 = 5,196,232.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getPort();
            Object $host = this.getHost();
            result = result * PRIME + ($host == null ? 43 : $host.hashCode());
            Object $dbName = this.getDbName();
            result = result * PRIME + ($dbName == null ? 43 : $dbName.hashCode());
            return result;
        }

        public String toString() {
            return "PowerBiCollector.DatabaseResourceKey(host=" + this.getHost()
                    + ", port=" + this.getPort() + ", dbName=" + this.getDbName() + ")";
        }
    }

    /**
     * Pairs a scanned data source with its catalog resource. The fields are read directly by the
     * enclosing class, and the resource is the one returned by collectDataSource for that id.
     */
    private static final class DataSourceInfo {
        Datasource datasource;
        Resource dataSourceResource;

        DataSourceInfo(Datasource datasource, Resource dataSourceResource) {
            this.datasource = datasource;
            this.dataSourceResource = dataSourceResource;
        }

        /**
         * Each call returns a new builder, and fields that are not set stay null in the built
         * object.
         */
        public static DataSourceInfoBuilder builder() {
            return new DataSourceInfoBuilder();
        }

        public static class DataSourceInfoBuilder {
            private Datasource datasource;
            private Resource dataSourceResource;

            DataSourceInfoBuilder() {
            }

            public DataSourceInfoBuilder datasource(Datasource datasource) {
                this.datasource = datasource;
                return this;
            }

            public DataSourceInfoBuilder dataSourceResource(Resource dataSourceResource) {
                this.dataSourceResource = dataSourceResource;
                return this;
            }

            public DataSourceInfo build() {
                return new DataSourceInfo(this.datasource, this.dataSourceResource);
            }

            public String toString() {
                return "PowerBiCollector.DataSourceInfo.DataSourceInfoBuilder(datasource="
                        + this.datasource + ", dataSourceResource="
                        + this.dataSourceResource + ")";
            }
        }
    }

    /**
     * Result of splitFilePath. The host is null for non-URL paths, the parent path is null when
     * the path has no parent, and the parent name is the unconverted prefix before the file name,
     * including its trailing separator.
     */
    @VisibleForTesting
    static final class SplitFileInfo {
        private String host;
        private Path parentPath;
        private String parentName;
        private String fileName;

        public String getHost() {
            return this.host;
        }

        public Path getParentPath() {
            return this.parentPath;
        }

        public String getParentName() {
            return this.parentName;
        }

        public String getFileName() {
            return this.fileName;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setParentPath(Path parentPath) {
            this.parentPath = parentPath;
        }

        public void setParentName(String parentName) {
            this.parentName = parentName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        /**
         * Two results are equal when all four fields match, with null-safe equals on each.
         */
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof SplitFileInfo other)) return false;
            Object this$host = this.getHost();
            Object other$host = other.getHost();
            if (this$host == null ? other$host != null : !this$host.equals(other$host)) {
                return false;
            }
            Object this$parentPath = this.getParentPath();
            Object other$parentPath = other.getParentPath();
            if (this$parentPath == null ? other$parentPath != null : !this$parentPath.equals(other$parentPath)) {
                return false;
            }
            Object this$parentName = this.getParentName();
            Object other$parentName = other.getParentName();
            if (this$parentName == null ? other$parentName != null : !this$parentName.equals(other$parentName)) {
                return false;
            }
            Object this$fileName = this.getFileName();
            Object other$fileName = other.getFileName();
            if (this$fileName == null ? other$fileName != null : !this$fileName.equals(other$fileName)) {
                return false;
            }
            return true;
        }

        /**
         * Uses the same 59 multiplier and null value of 43 as DatabaseResourceKey, over host,
         * parent path, parent name and file name in that order.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            Object $host = this.getHost();
            result = result * PRIME + ($host == null ? 43 : $host.hashCode());
            Object $parentPath = this.getParentPath();
            result = result * PRIME + ($parentPath == null ? 43 : $parentPath.hashCode());
            Object $parentName = this.getParentName();
            result = result * PRIME + ($parentName == null ? 43 : $parentName.hashCode());
            Object $fileName = this.getFileName();
            result = result * PRIME + ($fileName == null ? 43 : $fileName.hashCode());
            return result;
        }

        public String toString() {
            return "PowerBiCollector.SplitFileInfo(host=" + this.getHost()
                    + ", parentPath=" + this.getParentPath()
                    + ", parentName=" + this.getParentName()
                    + ", fileName=" + this.getFileName() + ")";
        }

        /**
         * The argument order matches the single call in splitFilePath: host, parent path, parent
         * name, file name.
         */
        public SplitFileInfo(String host, Path parentPath, String parentName, String fileName) {
            this.host = host;
            this.parentPath = parentPath;
            this.parentName = parentName;
            this.fileName = fileName;
        }
    }
}
