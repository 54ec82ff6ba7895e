package org.garvora.collectors.powerbi;

import picocli.CommandLine;

/**
 * Catalogs Power BI in the commercial cloud. Without --azure-username and --azure-password the
 * collector signs in as the service principal (client credentials).
 */
@CommandLine.Command(name = "catalog-powerbi", description = "Catalog Power BI workspaces, apps, reports, dashboards, datasets and dataflows.")
public class PowerBiCommand extends AbstractPowerBiCommand {

    @CommandLine.Option(names = {"--azure-tenantid"},
            description = "Specify the Azure Active Directory tenant ID. If not given, it is looked up with the Microsoft Graph API.")
    private String tenantId;

    @CommandLine.Option(names = {"--azure-username"},
            description = "Specify the Azure user name to sign in with instead of the service principal.")
    private String username;

    @CommandLine.Option(names = {"--azure-password"},
            description = "Specify the password of the Azure user given with --azure-username.")
    private String password;

    @CommandLine.Option(names = {"--include-user-workspace"},
            description = "Specify to also catalog the user's own workspace (\"My workspace\").")
    private boolean includeUsersWorkspace;

    @CommandLine.Mixin
    private WorkspaceFilter workspaceFilter = new WorkspaceFilter();

    @Override
    protected PowerBiCollector makeCollector() {
        return new PowerBiCollector("https://api.powerbi.com", "https://analysis.windows.net", getConnectionFactory());
    }

    @Override
    public PowerBiCollectorConfig getConfig() {
        PowerBiCollectorConfig config = PowerBiCollectorConfig.builder()
                .context(getContext())
                .catalogName(getCatalogName())
                .iriBase(getIriBase())
                .baseCommandName(getClass().getName())
                .collectorMetadata(getCollectorMetadata())
                .dryRun(isDryRun())
                .clientId(getClientId())
                .clientSecret(getClientSecret())
                .tenantId(tenantId)
                .username(username)
                .password(password)
                .includeUsersWorkspace(includeUsersWorkspace)
                .includedWorkspaceNames(workspaceFilter.getIncludedWorkspaceNames())
                .excludedWorkspaceNames(workspaceFilter.getExcludedWorkspaceNames())
                .imageCollection(isImageCollection())
                .maxExpressionLength(getMaxParseableExpressionLength())
                .disableLineageFromExpressions(isDisableLineageFromExpressions())
                .catalogAllWorkspacesAndApps(isCatalogAllWorkspacesAndApps())
                .datasources(getDatasourceConfigFileOptionMixin().getDatasources())
                .maxRetries(apiOptionsMixin.getMaxRetries())
                .retryDelay(apiOptionsMixin.getRetryDelay())
                .disableMaxRequestsWait(apiOptionsMixin.isDisableMaxRequestsWait())
                .build();
        config.setUseServicePrincipalAuthentication(username == null && password == null);
        return config;
    }
}
