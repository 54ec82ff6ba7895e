/*
 * Immutable SSIS collector settings layered on the base collector config through a super builder,
 * with toBuilder copies. Each field is bound to an option IRI formed from one namespace, and the
 * password also carries the exclusion annotation. Equality and toString include the superclass
 * fields.
 */
package org.garvora.collectors.ssis;

import java.util.Collections;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import org.garvora.BaseKosCollectorConfig;
import org.garvora.annotations.CollectorConfigurationOptionIri;
import org.garvora.annotations.ExcludedCollectorConfigurationProperty;

/**
 * Settings of the SSIS collector. The host is the SQL Server that holds SSISDB and msdb; it also
 * tells the SSIS resources of one server from another in their IRIs.
 */
@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SsisConfiguration extends BaseKosCollectorConfig {
    /**
     * Every option IRI below is this prefix plus a suffix, so changing it changes all of them.
     */
    public static final String SSIS_COLLECTOR_OPTIONS_NS = "https://open-kos.org/schema/collectors/options/ssis/instances/";

    /**
     * This server IRI binds to the field named host, not to one named server.
     */
    public static final String SSIS_COLLECTOR_SERVER_OPTION_IRI = SSIS_COLLECTOR_OPTIONS_NS + "ServerOption";
    public static final String SSIS_COLLECTOR_USER_OPTION_IRI = SSIS_COLLECTOR_OPTIONS_NS + "UserOption";
    public static final String SSIS_COLLECTOR_PASSWORD_OPTION_IRI = SSIS_COLLECTOR_OPTIONS_NS + "PasswordOption";
    public static final String SSIS_COLLECTOR_JDBC_PROPERTY_OPTION_IRI = SSIS_COLLECTOR_OPTIONS_NS + "JdbcPropertyOption";
    public static final String SSIS_COLLECTOR_DISABLE_PROJECT_DEPLOYED_MODEL_OPTION_IRI = SSIS_COLLECTOR_OPTIONS_NS + "DisableProjectDeployedModelOption";
    public static final String SSIS_COLLECTOR_DISABLE_PACKAGE_DEPLOYED_MODEL_OPTION_IRI = SSIS_COLLECTOR_OPTIONS_NS + "DisablePackageDeployedModelOption";

    @CollectorConfigurationOptionIri(SSIS_COLLECTOR_SERVER_OPTION_IRI)
    private final String host;
    @CollectorConfigurationOptionIri(SSIS_COLLECTOR_USER_OPTION_IRI)
    private final String username;
    @ExcludedCollectorConfigurationProperty
    @CollectorConfigurationOptionIri(SSIS_COLLECTOR_PASSWORD_OPTION_IRI)
    private final String password;
    /**
     * Builder.Default keeps an empty map when the builder never sets one, so callers can iterate
     * without a null check; the command always supplies its own map.
     */
    @Builder.Default
    @CollectorConfigurationOptionIri(SSIS_COLLECTOR_JDBC_PROPERTY_OPTION_IRI)
    private final Map<String, String> jdbcProperties = Collections.emptyMap();
    /**
     * Both flags are false when the builder does not set them.
     */
    @CollectorConfigurationOptionIri(SSIS_COLLECTOR_DISABLE_PROJECT_DEPLOYED_MODEL_OPTION_IRI)
    private final boolean disableProjectDeployedModel;
    @CollectorConfigurationOptionIri(SSIS_COLLECTOR_DISABLE_PACKAGE_DEPLOYED_MODEL_OPTION_IRI)
    private final boolean disablePackageDeployedModel;
}
