/*
 * Holds the settings for a Power BI collector and turns its credentials into a token request form.
 * Instances are built with the Lombok superbuilder, and every option field is tied to an option
 * IRI through an annotation. Secret fields and the datasource mapping also carry an exclusion
 * annotation. useServicePrincipalAuthentication is not part of the builder's option set and is
 * changed through its setter. Set it before calling getFormFromResource, because that flag alone
 * picks the OAuth grant type.
 */
package org.garvora.collectors.powerbi;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Form;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.garvora.annotations.CollectorConfigurationOptionIri;
import org.garvora.annotations.ExcludedCollectorConfigurationProperty;
import org.garvora.collectors.ApiCollectorConfig;
import org.garvora.collectors.powerbi.datasource_file.DatasourceMappingValue;

/**
 * callSuper = false makes equals and hashCode compare only the fields declared here, so two
 * configs that differ only in inherited settings are equal.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
@SuperBuilder
@Getter
public class PowerBiCollectorConfig extends ApiCollectorConfig {
    // Constants
    public static final String POWERBI_COLLECTOR_OPTIONS_NS = "https://open-kos.org/schema/collectors/options/powerbi/instances/";

    /**
     * Each option IRI is the namespace plus a suffix, so this one ends in
     * "/instances/AzureUsernameOption".
     */
    public static final String POWERBI_COLLECTOR_AZURE_USERNAME_OPTION_IRI = POWERBI_COLLECTOR_OPTIONS_NS + "AzureUsernameOption";
    public static final String POWERBI_COLLECTOR_AZURE_PASSWORD_OPTION_IRI = POWERBI_COLLECTOR_OPTIONS_NS + "AzurePasswordOption";
    public static final String POWERBI_COLLECTOR_AZURE_TENANT_ID_OPTION_IRI = POWERBI_COLLECTOR_OPTIONS_NS + "AzureTenantIdOption";
    public static final String POWERBI_COLLECTOR_CLIENT_ID_OPTION_IRI = POWERBI_COLLECTOR_OPTIONS_NS + "ClientIdOption";
    public static final String POWERBI_COLLECTOR_CLIENT_SECRET_OPTION_IRI = POWERBI_COLLECTOR_OPTIONS_NS + "ClientSecretOption";

    /**
     * The three workspace option IRIs share the same namespace and differ only by suffix.
     */
    public static final String POWERBI_COLLECTOR_INCLUDE_USER_WORKSPACE_OPTION_IRI = POWERBI_COLLECTOR_OPTIONS_NS + "IncludeUserWorkspaceOption";
    public static final String POWERBI_COLLECTOR_INCLUDE_WORKSPACE_OPTION_IRI = POWERBI_COLLECTOR_OPTIONS_NS + "IncludeWorkspaceOption";
    public static final String POWERBI_COLLECTOR_EXCLUDE_WORKSPACE_OPTION_IRI = POWERBI_COLLECTOR_OPTIONS_NS + "ExcludeWorkspaceOption";

    public static final String POWERBI_COLLECTOR_DISABLE_EXPRESSION_LINEAGE_OPTION_IRI = POWERBI_COLLECTOR_OPTIONS_NS + "DisableExpressionLineageOption";

    public static final String POWERBI_COLLECTOR_CATALOG_ALL_WORKSPACES_AND_APPS_OPTION_IRI = POWERBI_COLLECTOR_OPTIONS_NS + "CatalogAllWorkspacesAndAppsOption";
    public static final String POWERBI_COLLECTOR_MAX_EXPRESSION_LENGTH_OPTION_IRI = POWERBI_COLLECTOR_OPTIONS_NS + "MaxExpressionLengthOption";

    public static final String POWERBI_COLLECTOR_DATASOURCE_MAP_OPTION_IRI = POWERBI_COLLECTOR_OPTIONS_NS + "DatasourceMappingFileOption";

    public static final String POWERBI_COLLECTOR_REPORT_PREVIEW_IMAGE_OPTION_IRI = POWERBI_COLLECTOR_OPTIONS_NS + "ReportPreviewImageOption";

    /**
     * These two end in "MaxRetries" and "RetryPeriod", with no "Option" suffix.
     */
    public static final String POWERBI_COLLECTOR_API_MAX_RETRIES_OPTION_IRI = POWERBI_COLLECTOR_OPTIONS_NS + "MaxRetries";
    public static final String POWERBI_COLLECTOR_API_RETRY_PERIOD_OPTION_IRI = POWERBI_COLLECTOR_OPTIONS_NS + "RetryPeriod";
    public static final String POWERBI_COLLECTOR_DISABLE_MAX_REQUESTS_WAIT_OPTION_IRI = POWERBI_COLLECTOR_OPTIONS_NS + "DisableMaxRequestsWaitOption";

    // Fields
    // Credentials
    @CollectorConfigurationOptionIri(POWERBI_COLLECTOR_AZURE_USERNAME_OPTION_IRI)
    private final String username;
    /**
     * The password carries the exclusion annotation in addition to its option IRI, and so does the
     * client secret below.
     */
    @ExcludedCollectorConfigurationProperty
    @CollectorConfigurationOptionIri(POWERBI_COLLECTOR_AZURE_PASSWORD_OPTION_IRI)
    private final String password;
    @CollectorConfigurationOptionIri(POWERBI_COLLECTOR_CLIENT_ID_OPTION_IRI)
    private final String clientId;
    @ExcludedCollectorConfigurationProperty
    @CollectorConfigurationOptionIri(POWERBI_COLLECTOR_CLIENT_SECRET_OPTION_IRI)
    private final String clientSecret;

    // Workspaces
    @CollectorConfigurationOptionIri(POWERBI_COLLECTOR_INCLUDE_USER_WORKSPACE_OPTION_IRI)
    @Builder.Default
    private final boolean includeUsersWorkspace = false;

    @CollectorConfigurationOptionIri(POWERBI_COLLECTOR_EXCLUDE_WORKSPACE_OPTION_IRI)
    @Builder.Default
    private final List<String> excludedWorkspaceNames = new ArrayList<>();

    /**
     * The included list is kept separate from the excluded list, and this class does not resolve a
     * name that appears in both.
     */
    @CollectorConfigurationOptionIri(POWERBI_COLLECTOR_INCLUDE_WORKSPACE_OPTION_IRI)
    @Builder.Default
    private final List<String> includedWorkspaceNames = new ArrayList<>();

    // Tenant
    @CollectorConfigurationOptionIri(POWERBI_COLLECTOR_AZURE_TENANT_ID_OPTION_IRI)
    private final String tenantId;

    // Connection
    @ExcludedCollectorConfigurationProperty
    @Setter
    private boolean useServicePrincipalAuthentication = false;

    // Lineage parsing
    @Setter
    @CollectorConfigurationOptionIri(POWERBI_COLLECTOR_DISABLE_EXPRESSION_LINEAGE_OPTION_IRI)
    private boolean disableLineageFromExpressions;

    // Workspaces parsing
    @Setter
    @CollectorConfigurationOptionIri(POWERBI_COLLECTOR_CATALOG_ALL_WORKSPACES_AND_APPS_OPTION_IRI)
    private boolean catalogAllWorkspacesAndApps;

    @Setter
    @CollectorConfigurationOptionIri(POWERBI_COLLECTOR_MAX_EXPRESSION_LENGTH_OPTION_IRI)
    private int maxExpressionLength;

    // Connectors mapping
    @Setter
    @ExcludedCollectorConfigurationProperty
    @CollectorConfigurationOptionIri(POWERBI_COLLECTOR_DATASOURCE_MAP_OPTION_IRI)
    private List<DatasourceMappingValue> datasources;
    /**
     * imageCollection is final and has no setter, so its value is fixed once the builder runs,
     * defaulting to false.
     */
    @CollectorConfigurationOptionIri(POWERBI_COLLECTOR_REPORT_PREVIEW_IMAGE_OPTION_IRI)
    @Builder.Default
    private final boolean imageCollection = false;

    // Limits
    @Setter
    @CollectorConfigurationOptionIri(POWERBI_COLLECTOR_API_MAX_RETRIES_OPTION_IRI)
    private int maxRetries;
    @Setter
    @CollectorConfigurationOptionIri(POWERBI_COLLECTOR_API_RETRY_PERIOD_OPTION_IRI)
    private long retryDelay;
    @Setter
    @CollectorConfigurationOptionIri(POWERBI_COLLECTOR_DISABLE_MAX_REQUESTS_WAIT_OPTION_IRI)
    private boolean disableMaxRequestsWait;

    /**
     * Builds the form body for a token request against the given resource.
     */
    public Form getFormFromResource(String resource) {
        // The scope is the resource with "/.default" appended, so resource "abc" yields scope
        // "abc/.default".
        var form = new Form()
                .param("client_id", getClientId())
                .param("client_secret", getClientSecret())
                .param("scope", resource + "/.default");

        // A service principal authenticates with the client id and secret alone, using the
        // client_credentials grant.
        if (useServicePrincipalAuthentication) {
            return form.param("grant_type", "client_credentials");
        } else {
            // Otherwise the password grant also sends the Azure username and password, so both
            // must be set on this path.
            return form
                    .param("grant_type", "password")
                    .param("username", getUsername())
                    .param("password", getPassword());
        }
    }
}
