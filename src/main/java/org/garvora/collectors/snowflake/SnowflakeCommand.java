/*
 * Picocli command catalog-snowflake that adds Snowflake connection options to the schema-aware
 * JDBC command. newConfigBuilder puts those values into a SnowflakeConfig builder, and
 * makeCollectorWithConnectionFactory creates the collector with the inherited connection factory
 * and metrics. getConfig narrows the inherited config to SnowflakeConfig.
 */
package org.garvora.collectors.snowflake;

import lombok.Setter;

import org.garvora.collectors.jdbc.AbstractSchemaAwareJdbcCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "catalog-snowflake", description = "Catalog Snowflake databases.")
public class SnowflakeCommand extends AbstractSchemaAwareJdbcCommand<SnowflakeCollector> {

    @CommandLine.Option(names = "--role", description = "The Snowflake role to connect with.")
    private String role;

    @CommandLine.Option(names = "--warehouse", description = "The Snowflake warehouse to run queries on.")
    private String warehouse;

    /**
     * The collector adds key-file connection properties only when this is set.
     */
    @CommandLine.Option(names = "--private-key-file", description = "A private key file for key-pair authentication (instead of --password).")
    private String privateKeyFile;

    @CommandLine.Option(names = "--private-key-file-password", description = "The password of the private key file.")
    private String privateKeyFilePassword;

    // Read by KosDwccOptionMapper, which runs the incremental collection itself.
    @CommandLine.Option(names = "--incremental-collection",
            description = "Re-harvest only the schemas altered since the earlier catalog of this configuration was made, and merge them into it.")
    private boolean incrementalCollection;

    /**
     * Has no command-line option, so it stays null unless something calls the setter before the
     * config is built.
     */
    @Setter
    private String application;

    @Override
    protected SnowflakeCollector makeCollectorWithConnectionFactory() {
        return new SnowflakeCollector(getConnectionFactory(), getMetrics());
    }

    @Override
    protected SnowflakeConfig.SnowflakeConfigBuilder<?, ?> newConfigBuilder() {
        return SnowflakeConfig.builder()
                .role(role)
                .warehouse(warehouse)
                .application(application)
                .privateKeyFile(privateKeyFile)
                .privateKeyFilePassword(privateKeyFilePassword);
    }

    @Override
    public SnowflakeConfig getConfig() {
        // The cast holds only as long as the config the superclass returns is built from
        // newConfigBuilder.
        return (SnowflakeConfig) super.getConfig();
    }
}
