package org.garvora.collectors.oracle;

import org.garvora.collectors.jdbc.AbstractSchemaAwareJdbcCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "catalog-oracle", description = "Catalog an Oracle database.")
public class OracleCommand extends AbstractSchemaAwareJdbcCommand<OracleCollector> {

    @CommandLine.Option(names = "--oracle-sid",
            description = "The database given with --database is an Oracle SID rather than a service name.")
    private boolean oracleSidMode;

    @CommandLine.Option(names = "--oracle-jdbc-timezone-as-region", negatable = true, defaultValue = "true", fallbackValue = "true",
            description = "Send the session time zone to the server as a region (the default); --no-oracle-jdbc-timezone-as-region sends it as an offset.")
    private boolean oracleJdbcTimezoneAsRegion = true;

    @Override
    protected OracleCollector makeCollectorWithConnectionFactory() {
        return new OracleCollector(getConnectionFactory(), getMetrics());
    }

    @Override
    protected OracleConfig.OracleConfigBuilder<?, ?> newConfigBuilder() {
        return OracleConfig.builder()
                .oracleSidMode(oracleSidMode)
                .oracleJdbcTimezoneAsRegion(oracleJdbcTimezoneAsRegion);
    }

    @Override
    public OracleConfig getConfig() {
        return (OracleConfig) super.getConfig();
    }
}
