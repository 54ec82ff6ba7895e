/*
 * Extends the shared JDBC command with schema options, adding them to the config after the shared
 * settings.
 */
package org.garvora.collectors.jdbc;

import picocli.CommandLine;

/**
 * Base command for JDBC collectors of databases with schemas: adds the schema options.
 */
public abstract class AbstractSchemaAwareJdbcCommand<K extends AbstractJdbcCollector<? extends JdbcConfig>> extends AbstractJdbcCommand<K> {

    @CommandLine.Mixin
    private JdbcCommandOptionMixins.Schema schemaOptions = new JdbcCommandOptionMixins.Schema();

    @Override
    protected JdbcConfig.JdbcConfigBuilder<?, ?> makeConfigBuilder() {
        // Calls super first, so the schema settings are chained onto a builder that already holds
        // every shared option.
        return super.makeConfigBuilder()
                .schema(schemaOptions.getSchema())
                .catalogAllSchemas(schemaOptions.isCatalogAllSchemas())
                .includeInformationSchema(schemaOptions.isIncludeInformationSchema());
    }
}
