/*
 * Immutable Salesforce collector settings, built with a super builder on top of the shared API
 * collector settings. Each field is bound to an option IRI formed from one namespace, and the
 * client secret, password and security token also carry the exclusion annotation. getForm turns
 * the credentials into the body of the token request. shouldHarvestObject applies the
 * included-object patterns to object names.
 */
package org.garvora.collectors.salesforce;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Form;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

import org.garvora.annotations.CollectorConfigurationOptionIri;
import org.garvora.annotations.ExcludedCollectorConfigurationProperty;
import org.garvora.collectors.ApiCollectorConfig;

@SuperBuilder
@Getter
public class SalesforceCollectorConfig extends ApiCollectorConfig {
    /**
     * Every option IRI below is this prefix plus a suffix, so changing it changes all of them.
     */
    public static final String SALESFORCE_COLLECTOR_OPTIONS_NS = "https://open-kos.org/schema/collectors/options/salesforce/instances/";

    public static final String SALESFORCE_COLLECTOR_CLIENT_ID_OPTION_IRI = SALESFORCE_COLLECTOR_OPTIONS_NS + "ClientIdOption";
    public static final String SALESFORCE_COLLECTOR_CLIENT_SECRET_OPTION_IRI = SALESFORCE_COLLECTOR_OPTIONS_NS + "ClientSecretOption";
    public static final String SALESFORCE_COLLECTOR_USERNAME_OPTION_IRI = SALESFORCE_COLLECTOR_OPTIONS_NS + "UsernameOption";
    public static final String SALESFORCE_COLLECTOR_PASSWORD_OPTION_IRI = SALESFORCE_COLLECTOR_OPTIONS_NS + "PasswordOption";
    public static final String SALESFORCE_COLLECTOR_SECURITY_TOKEN_OPTION_IRI = SALESFORCE_COLLECTOR_OPTIONS_NS + "SecurityTokenOption";
    public static final String SALESFORCE_COLLECTOR_HOST_OPTION_IRI = SALESFORCE_COLLECTOR_OPTIONS_NS + "HostOption";
    public static final String SALESFORCE_COLLECTOR_RELATED_OBJECT_DEPTH_OPTION_IRI = SALESFORCE_COLLECTOR_OPTIONS_NS + "RelatedObjectDepthOption";
    public static final String SALESFORCE_COLLECTOR_QUERY_BATCH_SIZE_OPTION_IRI = SALESFORCE_COLLECTOR_OPTIONS_NS + "QueryBatchSizeOption";
    public static final String SALESFORCE_COLLECTOR_INCLUDED_OBJECTS_OPTION_IRI = SALESFORCE_COLLECTOR_OPTIONS_NS + "IncludedObjectsOption";
    /**
     * These two suffixes lack the Option ending the other IRIs use, so any mapping must use them
     * exactly as written.
     */
    public static final String SALESFORCE_COLLECTOR_API_MAX_RETRIES_OPTION_IRI = SALESFORCE_COLLECTOR_OPTIONS_NS + "MaxRetries";
    public static final String SALESFORCE_COLLECTOR_API_RETRY_PERIOD_OPTION_IRI = SALESFORCE_COLLECTOR_OPTIONS_NS + "RetryPeriod";

    @CollectorConfigurationOptionIri(SALESFORCE_COLLECTOR_API_MAX_RETRIES_OPTION_IRI)
    private final int maxRetries;
    @CollectorConfigurationOptionIri(SALESFORCE_COLLECTOR_API_RETRY_PERIOD_OPTION_IRI)
    private final int retryDelay;

    @CollectorConfigurationOptionIri(SALESFORCE_COLLECTOR_CLIENT_ID_OPTION_IRI)
    private final String clientId;
    @ExcludedCollectorConfigurationProperty
    @CollectorConfigurationOptionIri(SALESFORCE_COLLECTOR_CLIENT_SECRET_OPTION_IRI)
    private final String clientSecret;
    @CollectorConfigurationOptionIri(SALESFORCE_COLLECTOR_USERNAME_OPTION_IRI)
    private final String username;
    @ExcludedCollectorConfigurationProperty
    @CollectorConfigurationOptionIri(SALESFORCE_COLLECTOR_PASSWORD_OPTION_IRI)
    private final String password;
    @ExcludedCollectorConfigurationProperty
    @CollectorConfigurationOptionIri(SALESFORCE_COLLECTOR_SECURITY_TOKEN_OPTION_IRI)
    private final String securityToken;
    @CollectorConfigurationOptionIri(SALESFORCE_COLLECTOR_HOST_OPTION_IRI)
    private final String salesforceHost;

    @CollectorConfigurationOptionIri(SALESFORCE_COLLECTOR_QUERY_BATCH_SIZE_OPTION_IRI)
    private final int objectQueryBatchSize;
    /**
     * Without Builder.Default a builder that never sets this list would leave it null and
     * shouldHarvestObject would throw; the empty default means every object is harvested.
     */
    @Builder.Default
    @CollectorConfigurationOptionIri(SALESFORCE_COLLECTOR_INCLUDED_OBJECTS_OPTION_IRI)
    private final List<String> includedObjects = Collections.emptyList();
    @CollectorConfigurationOptionIri(SALESFORCE_COLLECTOR_RELATED_OBJECT_DEPTH_OPTION_IRI)
    private final int relatedObjectDepth;

    /**
     * The OAuth username-password grant; Salesforce takes the security token appended to the
     * password.
     */
    public Form getForm() {
        // Each call builds a new Form; the token is concatenated directly onto the password, so a
        // password pw with token tok is sent as pwtok.
        return new Form()
                .param("grant_type", "password")
                .param("client_id", clientId)
                .param("client_secret", clientSecret)
                .param("username", username)
                .param("password", password + securityToken);
    }

    /**
     * True when no include patterns are configured or one of them matches the whole name.
     */
    boolean shouldHarvestObject(String objectName) {
        // String.matches needs the whole name to match the regex: the pattern Account accepts
        // Account but not AccountHistory, while Account.* accepts both.
        return includedObjects.isEmpty() || includedObjects.stream().anyMatch(objectName::matches);
    }
}
