/*
 * Immutable settings for the SSRS and PBIRS collectors, filled by SSRSCollectorCommand through the
 * Lombok super builder. Each field is tied by annotation to an option IRI under one shared
 * namespace. Equality compares only the fields declared here, because callSuper is false.
 */
package org.garvora.collectors.ssrs;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.garvora.annotations.CollectorConfigurationOptionIri;
import org.garvora.annotations.ExcludedCollectorConfigurationProperty;
import org.garvora.collectors.ApiCollectorConfig;

/**
 * Settings of the SSRS and PBIRS collectors. The base URL is the REST API root, for example
 * https://host/reports/api/v2.0, without a trailing slash.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
@SuperBuilder
@Getter
public class SSRSCollectorConfig extends ApiCollectorConfig {
    /**
     * Every option IRI below is this namespace plus a fixed suffix, so changing it renames all six
     * options at once.
     */
    public static final String SSRS_COLLECTOR_OPTIONS_NS = "https://open-kos.org/schema/collectors/options/ssrs/instances/";

    public static final String SSRS_COLLECTOR_BASE_URL_OPTION_IRI = SSRS_COLLECTOR_OPTIONS_NS + "BaseUrlOption";
    public static final String SSRS_COLLECTOR_USERNAME_OPTION_IRI = SSRS_COLLECTOR_OPTIONS_NS + "UsernameOption";
    public static final String SSRS_COLLECTOR_PASSWORD_OPTION_IRI = SSRS_COLLECTOR_OPTIONS_NS + "PasswordOption";
    public static final String SSRS_COLLECTOR_PAGINATION_LIMIT_OPTION_IRI = SSRS_COLLECTOR_OPTIONS_NS + "PaginationLimitOption";
    public static final String SSRS_COLLECTOR_API_MAX_RETRIES_OPTION_IRI = SSRS_COLLECTOR_OPTIONS_NS + "MaxRetries";
    public static final String SSRS_COLLECTOR_API_RETRY_PERIOD_OPTION_IRI = SSRS_COLLECTOR_OPTIONS_NS + "RetryPeriod";

    @CollectorConfigurationOptionIri(SSRS_COLLECTOR_BASE_URL_OPTION_IRI)
    private final String baseUrl;
    /**
     * In the form <domain>\<user>.
     */
    @CollectorConfigurationOptionIri(SSRS_COLLECTOR_USERNAME_OPTION_IRI)
    private final String username;
    /**
     * Only the password carries the exclusion annotation here, yet it still has its own option IRI
     * like the other fields.
     */
    @ExcludedCollectorConfigurationProperty
    @CollectorConfigurationOptionIri(SSRS_COLLECTOR_PASSWORD_OPTION_IRI)
    private final String password;
    /**
     * Null or 0 means the collector's default page size.
     */
    @CollectorConfigurationOptionIri(SSRS_COLLECTOR_PAGINATION_LIMIT_OPTION_IRI)
    private final Integer paginationLimit;
    /**
     * Primitive int and long, so these are never null; the command copies them from
     * ApiOptionsMixin.
     */
    @CollectorConfigurationOptionIri(SSRS_COLLECTOR_API_MAX_RETRIES_OPTION_IRI)
    private final int maxRetries;
    /**
     * The field is named retryDelay, but the IRI it is tied to ends in RetryPeriod, so search for
     * both names when tracing it.
     */
    @CollectorConfigurationOptionIri(SSRS_COLLECTOR_API_RETRY_PERIOD_OPTION_IRI)
    private final long retryDelay;
}
