/*
 * Picocli command catalog-ssis that gathers the server, credentials, JDBC properties and two skip
 * switches, then assembles an SsisConfiguration together with the common settings taken from the
 * base command. makeCollector creates a plain SsisCollector with no arguments. getConfig builds a
 * new configuration on every call, so each call reflects the current option values.
 */
package org.garvora.collectors.ssis;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.garvora.collectors.jdbc.JdbcCommandOptionMixins;
import org.garvora.command.AbstractKosCollectorCommand;

import picocli.CommandLine;

/**
 * Builds an SsisConfiguration from the options and runs the SSIS collector. The collector always
 * connects on port 1433.
 */
@CommandLine.Command(name = "catalog-ssis", description = "Catalog SQL Server Integration Services (SSIS) folders, projects and packages from SSISDB and msdb.")
public class SsisCollectorCommand extends AbstractKosCollectorCommand<SsisConfiguration, SsisCollector> {

    @CommandLine.Option(names = {"--server", "-s"}, required = true,
            description = "Specify the hostname of the SQL Server that hosts the SSIS catalog (SSISDB) and msdb.")
    private String server;

    /**
     * The credentials mixin supplies the user and password passed to the builder.
     */
    @CommandLine.Mixin
    private JdbcCommandOptionMixins.Credentials credentialsOptions = new JdbcCommandOptionMixins.Credentials();

    @CommandLine.Mixin
    private JdbcCommandOptionMixins.JdbcProperties jdbcPropertiesOptions = new JdbcCommandOptionMixins.JdbcProperties();

    /**
     * Both skip switches default to false, so leaving them off keeps both deployment models in
     * scope.
     */
    @CommandLine.Option(names = "--disable-project-deployed-model",
            description = "Specify whether to skip the projects deployed to the SSIS catalog (SSISDB).")
    private boolean disableProjectDeployedModel;

    @CommandLine.Option(names = "--disable-package-deployed-model",
            description = "Specify whether to skip the packages deployed to msdb.")
    private boolean disablePackageDeployedModel;

    @Override
    protected SsisCollector makeCollector() {
        return new SsisCollector();
    }

    @Override
    public SsisConfiguration getConfig() {
        // Each --jdbc-property is name=value; a later repeat of a name wins.
        Map<String, String> jdbcProperties = new LinkedHashMap<>();
        for (String property : jdbcPropertiesOptions.getDriverProperties()) {
            // The name is the text before the first = and the value everything after it: a=b=c
            // gives a and b=c, while flag with no = gives flag and an empty value; a repeated name
            // keeps its first position in the LinkedHashMap but takes the later value.
            jdbcProperties.put(StringUtils.substringBefore(property, "="), StringUtils.substringAfter(property, "="));
        }
        return SsisConfiguration.builder()
                .context(getContext())
                .catalogName(getCatalogName())
                .iriBase(getIriBase())
                .baseCommandName(getClass().getName())
                .collectorMetadata(getCollectorMetadata())
                .dryRun(isDryRun())
                .host(server)
                .username(credentialsOptions.getUser())
                .password(credentialsOptions.getPassword())
                .jdbcProperties(jdbcProperties)
                .disableProjectDeployedModel(disableProjectDeployedModel)
                .disablePackageDeployedModel(disablePackageDeployedModel)
                .build();
    }

    @Override
    public String getCollectorLabel() {
        // Short label for the collector, distinct from the picocli command name catalog-ssis.
        return "SSIS";
    }
}
