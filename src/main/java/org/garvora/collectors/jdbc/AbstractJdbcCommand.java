/*
 * Turns the shared JDBC command-line options into a JdbcConfig and supplies the collector. Picocli
 * fills the mixin fields. getConfig reads them through makeConfigBuilder, which starts from
 * newConfigBuilder, so a subclass can return a builder for its own JdbcConfig type. Subclasses
 * extend makeConfigBuilder by calling super and chaining more settings. The command owns one
 * metrics registry, and its connection factory can be replaced through DatabaseAwareCommand.
 */
package org.garvora.collectors.jdbc;

import com.codahale.metrics.MetricRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.garvora.command.AbstractKosCollectorCommand;

import picocli.CommandLine;

/**
 * Base command for JDBC collectors: maps the shared JDBC options onto a JdbcConfig and hands the
 * command's connection factory and metrics to the collector.
 */
public abstract class AbstractJdbcCommand<K extends AbstractJdbcCollector<? extends JdbcConfig>>
        extends AbstractKosCollectorCommand<JdbcConfig, K> implements DatabaseAwareCommand {

    /**
     * Each mixin adds its group of options to this command; makeConfigBuilder is the only place
     * their values are read.
     */
    @CommandLine.Mixin
    private JdbcCommandOptionMixins.Database databaseOptions = new JdbcCommandOptionMixins.Database();

    @CommandLine.Mixin
    private JdbcCommandOptionMixins.Server serverOptions = new JdbcCommandOptionMixins.Server();

    @CommandLine.Mixin
    private JdbcCommandOptionMixins.Credentials credentialsOptions = new JdbcCommandOptionMixins.Credentials();

    @CommandLine.Mixin
    private JdbcCommandOptionMixins.DatabaseQualifications qualificationOptions = new JdbcCommandOptionMixins.DatabaseQualifications();

    @CommandLine.Mixin
    private JdbcCommandOptionMixins.JdbcProperties jdbcPropertiesOptions = new JdbcCommandOptionMixins.JdbcProperties();

    @CommandLine.Mixin
    private JdbcCommandOptionMixins.CollectorBehavior behaviorOptions = new JdbcCommandOptionMixins.CollectorBehavior();

    /**
     * Defaults to connecting through DriverManager; setConnectionFactory replaces it, for example
     * with a test factory.
     */
    @Getter
    @Setter
    private ConnectionFactory connectionFactory = new DefaultConnectionFactory();

    /**
     * One registry per command instance, created with the command and never replaced.
     */
    @Getter
    private final MetricRegistry metrics = new MetricRegistry();

    /**
     * Subclasses build their concrete collector here; makeCollector only delegates to it.
     */
    protected abstract K makeCollectorWithConnectionFactory();

    @Override
    protected K makeCollector() {
        return makeCollectorWithConnectionFactory();
    }

    /**
     * The command class name without its "Command" suffix, e.g. "Redshift" for RedshiftCommand.
     */
    @Override
    public String getCollectorLabel() {
        // Uses the runtime class, so each subclass gets its own label. A name without the suffix
        // is returned unchanged, and removeEnd strips the suffix only at the end, so
        // CommandLineRunner stays whole.
        return StringUtils.removeEnd(getClass().getSimpleName(), "Command");
    }

    @Override
    public JdbcConfig getConfig() {
        // Builds a new config on every call, so it reflects the option values at that moment.
        return makeConfigBuilder().build();
    }

    /**
     * The wildcard builder type lets a subclass return the builder of a JdbcConfig subtype.
     */
    protected JdbcConfig.JdbcConfigBuilder<?, ?> newConfigBuilder() {
        return JdbcConfig.builder();
    }

    protected JdbcConfig.JdbcConfigBuilder<?, ?> makeConfigBuilder() {
        // Each --jdbc-property is name=value; a later repeat of a name wins.
        Map<String, String> jdbcProperties = new LinkedHashMap<>();
        // The text before the first = is the name and the rest is the value. For example, a=b=c
        // gives a with b=c, and a bare ssl gives ssl with an empty value. A repeated name keeps
        // its first position in the map.
        for (String property : jdbcPropertiesOptions.getDriverProperties()) {
            jdbcProperties.put(StringUtils.substringBefore(property, "="), StringUtils.substringAfter(property, "="));
        }

        // Returns the builder unbuilt so overrides can add settings before build. baseCommandName
        // is the concrete class's fully qualified name.
        return newConfigBuilder()
                .context(getContext())
                .catalogName(getCatalogName())
                .iriBase(getIriBase())
                .baseCommandName(getClass().getName())
                .collectorMetadata(getCollectorMetadata())
                .dryRun(isDryRun())
                .host(serverOptions.getServer())
                .port(serverOptions.getPort())
                .database(databaseOptions.getDatabase())
                .excludedDatabaseRegexes(databaseOptions.getExcludedDatabaseRegexes())
                .user(credentialsOptions.getUser())
                .password(credentialsOptions.getPassword())
                .interactivePassword(credentialsOptions.getInteractivePassword())
                .environment(qualificationOptions.getEnvironment())
                .databaseId(qualificationOptions.getDatabaseId())
                .jdbcProperties(jdbcProperties)
                .disableLineage(behaviorOptions.isDisableLineage())
                .disableExtendedMetadata(behaviorOptions.isDisableExtendedMetadata())
                .enableColumnStatistics(behaviorOptions.isEnableColumnStatistics())
                .sampleStringValues(behaviorOptions.isSampleStringValues())
                .targetSampleSize(behaviorOptions.getTargetSampleSize());
    }
}
