/*
 * Defines the catalog-amazon-dynamodb command line. Picocli fills the region and the repeatable
 * include and exclude table patterns. getConfig combines these with the settings inherited from
 * AbstractKosCollectorCommand into one DynamoDBCollectorConfig. makeCollector supplies the
 * collector for that config, and the getters expose the parsed option values.
 */
package org.garvora.collectors.aws.dynamodb;

import java.util.Collections;
import java.util.List;

import org.garvora.command.AbstractKosCollectorCommand;

import picocli.CommandLine;

@CommandLine.Command(
        name = "catalog-amazon-dynamodb",
        description = "Catalog Amazon DynamoDB"
)
public class DynamoDBCollectorCommand
        extends AbstractKosCollectorCommand<DynamoDBCollectorConfig, DynamoDBCollector> {

    /**
     * Required, so parsing fails when it is missing; the config passes it to Region.of when it has
     * to build its own DynamoDB clients.
     */
    @CommandLine.Option(names = "--aws-region", required = true,
    description = "Specify the AWS region used to initialize the dynamodb client.")
    private String region;

    /**
     * Each entry is used as a regular expression through String.matches, which must match the
     * whole table name: "orders" matches only orders, while "orders.*" also matches orders_v2. The
     * empty default lets every table pass the include test.
     */
    @CommandLine.Option(names = "--include-table",
            description = "Specify the tables to be collected. You can either provide the table name or a regular " +
                    "expression to match. Use the parameter multiple times for multiple specific tables. For example," +
                    " --include-table=\"tableA\" --include-table=\"tableB\". If multiple regular expressions are " +
                    "specified, the collector will harvest tables that match any of them.")
    private List<String> includedTables = Collections.emptyList();

    /**
     * These patterns are checked only when no include pattern was given, which is how include
     * takes precedence.
     */
    @CommandLine.Option(names = "--exclude-table",
            description = "Specify the tables to be excluded by the collector. You can either provide the tables " +
                    "name or a regular expression to match. Use the parameter multiple times for multiple specific " +
                    "tables. For example, --exclude-table=\"tableA\" --exclude-table=\"tablesB\". If multiple " +
                    "regular expressions are specified, the collector will exclude tables that match any of them. " +
                    "If both --include-table and --exclude-table are specified, --include-table takes precedence.")
    private List<String> excludedTables = Collections.emptyList();

    @Override
    public String getCollectorLabel() {
        return "DynamoDB";
    }

    @Override
    public DynamoDBCollectorConfig getConfig() {
        // baseCommandName records this command's fully qualified class name.
        return DynamoDBCollectorConfig.builder()
                .context(getContext())
                .catalogName(getCatalogName())
                .iriBase(getIriBase())
                .baseCommandName(getClass().getName())
                .collectorMetadata(getCollectorMetadata())
                .region(region)
                .includedTables(includedTables)
                .excludedTables(excludedTables)
                .dryRun(isDryRun())
                .build();
    }

    @Override
    protected DynamoDBCollector makeCollector() {
        return new DynamoDBCollector();
    }

    public String getRegion() {
        return region;
    }

    public List<String> getIncludedTables() {
        return includedTables;
    }

    public List<String> getExcludedTables() {
        return excludedTables;
    }
}
