/*
 * Immutable JDBC configuration extended with Snowflake connection settings, each bound to an
 * option IRI except the application id. toBuilder allows copies with changed fields, and equality
 * and toString include the superclass fields. The key-file password also carries the exclusion
 * annotation.
 */
package org.garvora.collectors.snowflake;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.garvora.annotations.CollectorConfigurationOptionIri;
import org.garvora.annotations.ExcludedCollectorConfigurationProperty;
import org.garvora.collectors.jdbc.JdbcConfig;

@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SnowflakeConfig extends JdbcConfig {

    /**
     * These IRIs are written out in full rather than built from a shared prefix constant, so each
     * must be edited on its own.
     */
    @CollectorConfigurationOptionIri("https://open-kos.org/schema/collectors/options/snowflake/instances/RoleOption")
    private final String role;
    @CollectorConfigurationOptionIri("https://open-kos.org/schema/collectors/options/snowflake/instances/WarehouseOption")
    private final String warehouse;
    /**
     * The partner application id; set by the option mapper, not by an option.
     */
    private final String application;
    /**
     * When null the collector uses no key-pair properties and relies on the inherited connection
     * properties.
     */
    @CollectorConfigurationOptionIri("https://open-kos.org/schema/collectors/options/snowflake/instances/PrivateKeyFileOption")
    private final String privateKeyFile;
    @ExcludedCollectorConfigurationProperty
    @CollectorConfigurationOptionIri("https://open-kos.org/schema/collectors/options/snowflake/instances/PrivateKeyFilePasswordOption")
    private final String privateKeyFilePassword;
}
