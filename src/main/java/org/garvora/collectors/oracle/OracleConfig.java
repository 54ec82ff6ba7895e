package org.garvora.collectors.oracle;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.garvora.annotations.CollectorConfigurationOptionIri;
import org.garvora.collectors.jdbc.JdbcConfig;

@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class OracleConfig extends JdbcConfig {

    /**
     * The database names an Oracle SID rather than a service name.
     */
    @CollectorConfigurationOptionIri("https://open-kos.org/schema/collectors/options/oracle/instances/SidModeOption")
    private final boolean oracleSidMode;
    @CollectorConfigurationOptionIri("https://open-kos.org/schema/collectors/options/oracle/instances/JdbcTimezoneAsRegionOption")
    private final boolean oracleJdbcTimezoneAsRegion;
}
