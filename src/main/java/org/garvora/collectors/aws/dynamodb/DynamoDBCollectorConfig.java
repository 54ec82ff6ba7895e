package org.garvora.collectors.aws.dynamodb;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.garvora.BaseKosCollectorConfig;
import org.garvora.annotations.CollectorConfigurationOptionIri;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.streams.DynamoDbStreamsClient;

/**
 * equals and hashCode compare only this class's fields, so two configs that differ only in base
 * fields are equal.
 */
@SuperBuilder
@ToString
@EqualsAndHashCode(callSuper = false)
public class DynamoDBCollectorConfig extends BaseKosCollectorConfig {

    public static final String DYNAMODB_COLLECTOR_AWS_REGION_OPTION_IRI =
            "https://open-kos.org/schema/collectors/options/aws/dynamodb/instances/RegionOption";

    public static final String DYNAMODB_COLLECTOR_INCLUDED_TABLES_OPTION_IRI =
            "https://open-kos.org/schema/collectors/options/aws/dynamodb/instances/IncludedTablesOption";

    public static final String DYNAMODB_COLLECTOR_EXCLUDED_TABLES_OPTION_IRI =
            "https://open-kos.org/schema/collectors/options/aws/dynamodb/instances/ExcludedTablesOption";

    @Getter
    @CollectorConfigurationOptionIri(DYNAMODB_COLLECTOR_AWS_REGION_OPTION_IRI)
    private final String region;

    @Getter
    @Builder.Default
    @CollectorConfigurationOptionIri(DYNAMODB_COLLECTOR_INCLUDED_TABLES_OPTION_IRI)
    private final List<String> includedTables = Collections.emptyList();

    @Getter
    @Builder.Default
    @CollectorConfigurationOptionIri(DYNAMODB_COLLECTOR_EXCLUDED_TABLES_OPTION_IRI)
    private final List<String> excludedTables = Collections.emptyList();

    /**
     * Either may be null; the getters below then build a new client from the region.
     */
    private final DynamoDbClient dynamoDbClient;
    private final DynamoDbStreamsClient dynamoDbStreamsClient;

    /**
     * Given a table name, this method checks if the collector should include it in the harvested metadata.
     * A table is harvested if the include list is empty or one of its patterns matches the table name.
     * The exclude list is only consulted when the include list is empty.
     *
     * @param tableName The name of the table
     * @return True if the table should be included in the harvesting process, false otherwise
     */
    @VisibleForTesting
    boolean shouldHarvestTable(final String tableName) {

        // String.matches must match the whole name, so "orders" does not match "orders_v2" but
        // "orders.*" does. A malformed pattern throws PatternSyntaxException. With include empty
        // and exclude ["tmp.*"], "tmpA" is skipped and "orders" is kept.
        boolean exclude = getIncludedTables().isEmpty() &&
                getExcludedTables().stream().map(tableName::matches)
                        .reduce(false, (prior, current) -> prior || current);

        // With include ["orders"] and exclude ["orders"], "orders" is still harvested because the
        // exclude list is not consulted.
        boolean include = getIncludedTables().isEmpty() ||
                getIncludedTables().stream().map(tableName::matches)
                        .reduce(false, (prior, current) -> prior || current);

        return include && !exclude;
    }

    /**
     * Retrieves a DynamoDbClient instance based on a configuration. If the configuration has a dynamoDbClient
     * instance configured, that instance is returned; otherwise a new DynamoDbClient instance is created with the
     * configured region.
     *
     * @return A DynamoDbClient instance to be used by the collectors
     */
    public DynamoDbClient getClientForConfig() {
        // Without a set client, every call builds a new client, so callers should reuse the result
        // rather than calling this repeatedly.
        return dynamoDbClient != null ? dynamoDbClient
                : DynamoDbClient.builder().region(Region.of(getRegion())).build();
    }

    /**
     * Retrieves a DynamoDbStreamsClient instance based on a configuration. If the configuration has a
     * dynamoDbStreamsClient instance configured, that instance is returned; otherwise a new DynamoDbStreamsClient
     * instance is created with the configured region.
     *
     * @return A DynamoDbStreamsClient instance to be used by the collectors
     */
    public DynamoDbStreamsClient getStreamsClientForConfig() {
        // Same rule as getClientForConfig: a set client is returned as is, otherwise every call
        // builds a new one.
        return dynamoDbStreamsClient != null ? dynamoDbStreamsClient
                : DynamoDbStreamsClient.builder().region(Region.of(getRegion())).build();
    }
}
