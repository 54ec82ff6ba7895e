/*
 * Defines the catalog-salesforce command. Picocli fills its fields from command-line options, and
 * getConfig copies them into a SalesforceCollectorConfig along with the shared context, catalog
 * and retry settings. The collector itself is created by makeCollector with no arguments.
 */
package org.garvora.collectors.salesforce;

import java.util.Collections;
import java.util.List;

import org.garvora.collectors.ApiOptionsMixin;
import org.garvora.command.AbstractKosCollectorCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "catalog-salesforce", description = "Catalog a Salesforce instance.")
public class SalesforceCollectorCommand extends AbstractKosCollectorCommand<SalesforceCollectorConfig, SalesforceCollector> {

    /**
     * This option and the username, password and security token options are all required, so
     * picocli rejects a command line that lacks any of them.
     */
    @CommandLine.Option(names = "--client-id", required = true, description = "Specify the OAuth client ID for the Salesforce connected app on the instance.")
    private String clientId;

    @CommandLine.Option(names = "--client-secret", required = true, description = "Specify the OAuth client secret for the Salesforce connected app on the instance.")
    private String clientSecret;

    @CommandLine.Option(names = "--username", required = true, description = "Specify the Salesforce username to use in authenticating the collector.")
    private String username;

    @CommandLine.Option(names = "--password", required = true, description = "Specify the Salesforce password to use in authenticating the collector.")
    private String password;

    @CommandLine.Option(names = "--security-token", required = true, description = "Specify the Salesforce security token to use in authenticating the collector.")
    private String securityToken;

    @CommandLine.Option(names = "--host", required = true, description = "Specify the hostname of the Salesforce instance.")
    private String salesforceHost;

    /**
     * The default of Integer.MAX_VALUE means no depth limit, which matches the option text's
     * default of following every relationship.
     */
    @CommandLine.Option(names = "--related-object-depth", description = "Specify the number of related (parent-child) object relationships to navigate. Default is to navigate all relationships.")
    private Integer relatedObjectDepth = Integer.MAX_VALUE;

    /**
     * The option text says this sets how many objects go into each query batch; it defaults to 20.
     */
    @CommandLine.Option(names = "--query-batch-size", description = "Specify the number of Salesforce objects to query as a batch (default is 20).")
    private int objectQueryBatchSize = 20;

    /**
     * Each entry is a regular expression. The default is an empty list, which the option text
     * describes as including every object.
     */
    @CommandLine.Option(names = "--include-object", description = "Specify one or more regular expressions to match Salesforce objects that should be included (default is to include all objects).")
    private final List<String> includedObjects = Collections.emptyList();

    /**
     * Supplies the max-retries and retry-delay values that are copied into the config.
     */
    @CommandLine.Mixin
    private ApiOptionsMixin apiOptionsMixin = new ApiOptionsMixin();

    @Override
    protected SalesforceCollector makeCollector() {
        return new SalesforceCollector();
    }

    @Override
    public SalesforceCollectorConfig getConfig() {
        // Builds a new config on each call from the parsed options and the settings inherited from
        // the base command, such as dry run and collector metadata.
        return SalesforceCollectorConfig.builder()
            .context(getContext())
            .catalogName(getCatalogName())
            .iriBase(getIriBase())
            .baseCommandName(getClass().getName())
            .collectorMetadata(getCollectorMetadata())
            .dryRun(isDryRun())
            .maxRetries(apiOptionsMixin.getMaxRetries())
            .retryDelay(apiOptionsMixin.getRetryDelay())
            .clientId(clientId)
            .clientSecret(clientSecret)
            .username(username)
            .password(password)
            .securityToken(securityToken)
            .salesforceHost(salesforceHost)
            .objectQueryBatchSize(objectQueryBatchSize)
            .includedObjects(includedObjects)
            .relatedObjectDepth(relatedObjectDepth)
            .build();
    }

    @Override
    public String getCollectorLabel(){
        // Fixed display label for this collector.
        return "Salesforce";
    }
}
