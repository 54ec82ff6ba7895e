/*
 * Immutable settings for a Databricks harvest, built with the Lombok SuperBuilder on top of the
 * JDBC settings; equality and toString include the parent's fields.
 */
package org.garvora.collectors.databricks;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.garvora.annotations.CollectorConfigurationOptionIri;
import org.garvora.annotations.ExcludedCollectorConfigurationProperty;
import org.garvora.collectors.jdbc.JdbcConfig;

/**
 * The host serves both the SQL warehouse (JDBC) and the workspace REST API; a token, or a user
 * with a password, authenticates both.
 */
@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DatabricksConfiguration extends JdbcConfig {

    @CollectorConfigurationOptionIri("https://open-kos.org/schema/collectors/options/databricks/instances/HttpPathOption")
    private final String httpPath;
    /**
     * Left out when the config is written out, although it is still named by an option IRI.
     */
    @ExcludedCollectorConfigurationProperty
    @CollectorConfigurationOptionIri("https://open-kos.org/schema/collectors/options/databricks/instances/TokenOption")
    private final String token;
    /**
     * Set by --exclude-workflows; true skips jobs and their runs.
     */
    @CollectorConfigurationOptionIri("https://open-kos.org/schema/collectors/options/databricks/instances/ExcludeWorkflowsOption")
    private final boolean excludeWorkflow;
    /**
     * maxRetries and retryDelay carry no option IRI, unlike the fields above.
     */
    private final int maxRetries;
    /**
     * Seconds between API retries; -1 means increasing waits.
     */
    private final long retryDelay;
}
