/*
 * Defines the command-line options that every Power BI collector command shares: Azure app
 * credentials, the expression-length limit, the lineage switch, tenant-wide cataloging and preview
 * images. Retry settings and the datasource mapping option are pulled in through two mixins.
 * Picocli writes the annotated fields when the command line is parsed, so the getters return
 * parsed values only after that; an option that is left out keeps its field initializer. The class
 * is abstract and typed on PowerBiCollectorConfig and PowerBiCollector through its base class. It
 * also holds a replaceable ConnectionFactory for DatabaseAwareCommand.
 */
package org.garvora.collectors.powerbi;

import java.util.ArrayList;
import java.util.List;

import org.garvora.collectors.jdbc.ConnectionFactory;
import org.garvora.collectors.jdbc.DatabaseAwareCommand;
import org.garvora.collectors.jdbc.DefaultConnectionFactory;
import org.garvora.command.AbstractKosCollectorCommand;

import picocli.CommandLine;

public abstract class AbstractPowerBiCommand extends AbstractKosCollectorCommand<PowerBiCollectorConfig, PowerBiCollector> implements DatabaseAwareCommand {

    @Override
    public String getCollectorLabel() {
        return "PowerBI";
    }
    /**
     * Because the option is required, picocli rejects a command line that lacks --azure-clientid,
     * so after a successful parse getClientId does not return null.
     */
    @CommandLine.Option(
            names = {"--azure-clientid"},
            required = true,
            description = "Specify the Azure Active Directory application client ID for Power BI app.")
    private String clientId;
    public String getClientId() {
        return clientId;
    }
    /**
     * The secret has the same required rule as the client ID, and the getter returns the raw value
     * as given.
     */
    @CommandLine.Option(
            names = {"--azure-secret"},
            required = true,
            description = "Specify the Azure Active Directory application client secret for Power BI app.")
    private String clientSecret;
    public String getClientSecret() {
        return clientSecret;
    }
    @CommandLine.Option(
            names = {"--max-parseable-expression-length"},
            description = "Set the maximum number of characters in a PowerBI expression that will be parsed for lineage metadata. Expressions longer than this will be skipped. Default is 32000."
    )
    private int maxParseableExpressionLength = 32000;
    public int getMaxParseableExpressionLength() {return maxParseableExpressionLength;};
    @CommandLine.Option(
            names = {"--disable-expression-lineage"},
            description = "Specify whether to skip harvesting lineage metadata from Power BI source expressions.")
    protected boolean disableLineageFromExpressions;
    public boolean isDisableLineageFromExpressions() {
        return disableLineageFromExpressions;
    }
    @CommandLine.Option(
        names = {"--all-workspaces-and-apps"},
        description = "Specify to catalog all workspaces and apps in a tenant, rather than only the workspaces and apps the credentials used have explicit access to. This option only works if the credentials used have admin privileges. Note: user workspaces are excluded by default (\"My workspace\" and \"PersonalWorkspace.*\"), use --include-user-workspace to include these. See documentation for more information.")
    protected boolean catalogAllWorkspacesAndApps = false;
    public boolean isCatalogAllWorkspacesAndApps() {
        return catalogAllWorkspacesAndApps;
    }
    @CommandLine.Option(
        names = {"--image-collection"},
        description = "Catalog report preview images")
    protected boolean imageCollection = false;
    public boolean isImageCollection() {
        return imageCollection;
    }
    @CommandLine.Mixin
    protected PowerBIApiOptionsMixin apiOptionsMixin = new PowerBIApiOptionsMixin();
    public PowerBIApiOptionsMixin getApiOptionsMixin() {
        return apiOptionsMixin;
    }
    /**
     * Each occurrence of a repeated include or exclude option appends one name or regex to its
     * list. Both lists start empty rather than null.
     */
    public static class WorkspaceFilter {
        @CommandLine.Option(
            names = {"--include-workspace", "--workspace-include"},
            description = "Specify the workspaces to be collected, using either a workspace name or a regular expression to match. Use the parameter multiple times for multiple workspaces. E.g.: --workspace-include=\"workspaceA\" --workspace-include=\"workspaceB\"."
        )
        private List<String> includedWorkspaceNames = new ArrayList<>();

        public List<String> getIncludedWorkspaceNames() {
            return includedWorkspaceNames;
        }

        @CommandLine.Option(
            names = {"--exclude-workspace", "--workspace-exclude"},
            description = "Specify the Power BI workspaces and contents to exclude from being cataloged, using either a workspace name or a regular expression to match. Use the parameter multiple times for multiple workspaces. E.g.: --workspace-exclude=\"workspaceA\" --workspace-exclude=\"workspaceB\". If the specified Workspace is specified with both Include Workspace and Exclude Workspace, Include Workspace takes precedence."
        )
        private List<String> excludedWorkspaceNames = new ArrayList<>();

        public List<String> getExcludedWorkspaceNames() {
            return excludedWorkspaceNames;
        }
    }
    @CommandLine.Mixin
    private DatasourceConfigFileOptionMixin datasourceConfigFileOptionMixin = new DatasourceConfigFileOptionMixin();
    public DatasourceConfigFileOptionMixin getDatasourceConfigFileOptionMixin() {
        return datasourceConfigFileOptionMixin;
    }
    /**
     * This starts as a DefaultConnectionFactory, and setConnectionFactory can replace it before
     * getConnectionFactory is read.
     */
    private ConnectionFactory connectionFactory = new DefaultConnectionFactory();

    @Override
    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    @Override
    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }
}
