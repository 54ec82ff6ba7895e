/*
 * Harvests the DynamoDB tables of one region into the catalog model. collectDetail lists table
 * names page by page, keeps those the config accepts and describes each one. harvestTable then
 * writes the table, its key attributes as columns, its global and local secondary indexes, and its
 * stream, with one DynamoDB Streams call per table that has a stream. The key schemas of the table
 * and its indexes point at the column resources built for that table, through a name map that is
 * filled first. Any SDK failure during the run, including one from the streams client, ends the
 * run as a CollectorException.
 */
package org.garvora.collectors.aws.dynamodb;

import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;
import org.garvora.AWSDynamoDbKosTerms;
import org.garvora.AbstractCoreKosCollector;
import org.garvora.CatalogIriMint;
import org.garvora.CollectorException;
import org.garvora.KosTerms;
import org.garvora.collectors.GenericIdentifiableAsset;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.TableDescription;
import software.amazon.awssdk.services.dynamodb.streams.DynamoDbStreamsClient;

@Slf4j
public class DynamoDBCollector extends AbstractCoreKosCollector<DynamoDBCollectorConfig> {
    static final String COLLECTOR_NAME = "DynamoDB";

    public DynamoDBCollector() {
        super();
        // Only prefixes missing from the core namespace map are set, so on a clash the core
        // mapping is kept.
        AWSDynamoDbKosTerms.CANONICAL_NS_MAP.forEach((k, v) -> {
            if (!KosTerms.CANONICAL_NS_MAP.containsKey(k)) {
                this.catalogModel.setNsPrefix(k, v);
            }
        });
    }

    /**
     * Lists one table to check the region, endpoint and credentials; writes nothing.
     */
    @Override
    protected void dryRun(DynamoDBCollectorConfig config) {
        try {
            // Asks for at most one table name, which is enough to prove access without listing the
            // whole region.
            val tableNames = config.getClientForConfig().listTables(request -> request.limit(1)).tableNames();
            // An empty list still counts as success; only an SdkException fails the dry run.
            log.info(logMessageHandler.handleInfoMessage("Successfully connected to DynamoDB in region %s%s".formatted(config.getRegion(),
                    tableNames.isEmpty() ? "; it has no tables." : " and found table " + tableNames.get(0) + ".")));
        } catch (SdkException e) {
            throw new CollectorException("Dry run connection to DynamoDB in region %s failed.".formatted(config.getRegion()), e);
        }
    }

    @Override
    protected void collectDetail(DynamoDBCollectorConfig config, CatalogIriMint catalogIriMint) {
        val client = config.getClientForConfig();
        val streamsClient = config.getStreamsClientForConfig();
        // The region becomes the parent identifier passed to every table and column IRI coined
        // below.
        val region = GenericIdentifiableAsset.builder().context(config.getContext()).subContext(config.getSubContext())
                .parentIdentifier(config.getRegion()).build();
        try {
            // The paginator fetches further pages as the stream is consumed, so all table names
            // are listed before they are filtered by shouldHarvestTable.
            val tableNames = client.listTablesPaginator().tableNames().stream().filter(config::shouldHarvestTable).toList();
            log.info(logMessageHandler.handleInfoMessage("After filtering, collector will harvest %s DynamoDB tables".formatted(tableNames.size())));
            for (String tableName : tableNames) {
                // One describeTable call per kept table; the description holds everything
                // harvestTable writes except the stream status.
                harvestTable(config, catalogIriMint, region, client.describeTable(request -> request.tableName(tableName)).table(), streamsClient);
            }
        } catch (SdkException e) {
            throw new CollectorException("Unable to read the DynamoDB tables of region %s.".formatted(config.getRegion()), e);
        }
    }

    private void harvestTable(DynamoDBCollectorConfig config, CatalogIriMint mint, GenericIdentifiableAsset region,
                              TableDescription table, DynamoDbStreamsClient streamsClient) {
        val name = table.tableName();
        // Made anew for each table; it coins the index and stream resources, while the mint coins
        // the table and column IRIs.
        val generator = AWSDynamoDbKosTerms.statefulGenerator(catalogModel, config.getIriBase());
        Resource tableResource = mint.coinGenericTableIri(region, name);
        catalogModel.add(tableResource, RDF.type, KosTerms.Table);
        catalogModel.add(tableResource, RDF.type, AWSDynamoDbKosTerms.DynamoDBTable);
        catalogModel.add(tableResource, KosTerms.title, name);
        addNullableStringLiteralToModel(tableResource, AWSDynamoDbKosTerms.arn, table.tableArn());
        addNullableResourceToModel(tableResource, AWSDynamoDbKosTerms.hasTableStatus,
                DynamoDBTableStatus.getTableStatusResource(table.tableStatusAsString()));
        // DynamoDB leaves the table class summary out for tables that were never given a class.
        addNullableResourceToModel(tableResource, AWSDynamoDbKosTerms.hasTableClass, DynamoDBTableClass.getTableClassResource(
                table.tableClassSummary() == null ? "STANDARD" : table.tableClassSummary().tableClassAsString()));
        addNullableLongLiteralToModel(tableResource, AWSDynamoDbKosTerms.itemCount, table.itemCount());
        addNullableLongLiteralToModel(tableResource, AWSDynamoDbKosTerms.sizeInBytes, table.tableSizeBytes());
        // creationDateTime is an Instant; it is fixed to UTC to build the zoned literal.
        if (table.creationDateTime() != null) {
            addNullableZonedDateTimeLiteralToModel(tableResource, KosTerms.created, table.creationDateTime().atZone(ZoneOffset.UTC));
        }
        createCatalogRecord(mint.coinGenericTableRecordIri(config.getCatalogName(), region, name), tableResource);

        // Only key attributes (of the table and its indexes) have definitions.
        Map<String, Resource> attributes = new HashMap<>();
        // Each definition becomes a column that is linked from the table and stored in attributes
        // by name, before any key schema is read.
        table.attributeDefinitions().forEach(definition -> {
            Resource attribute = mint.coinGenericTableColumnIri(region, name, definition.attributeName());
            catalogModel.add(attribute, RDF.type, KosTerms.Column);
            catalogModel.add(attribute, RDF.type, AWSDynamoDbKosTerms.DynamoDBAttribute);
            catalogModel.add(attribute, KosTerms.title, definition.attributeName());
            addNullableResourceToModel(attribute, AWSDynamoDbKosTerms.hasAttributeType,
                    DynamoDBAttributeType.getAttributeTypeResource(definition.attributeTypeAsString()));
            catalogModel.add(tableResource, KosTerms.hasColumn, attribute);
            createCatalogRecord(mint.coinGenericTableColumnRecordIri(config.getCatalogName(), region, name, definition.attributeName()), attribute);
            attributes.put(definition.attributeName(), attribute);
        });
        // Runs only after the map is full, since key elements are looked up there by attribute
        // name.
        addKeySchema(tableResource, table.keySchema(), attributes);

        // Global indexes also get a status. The same attributes map serves their key schemas,
        // because their key attributes are defined on the table.
        table.globalSecondaryIndexes().forEach(index -> {
            val indexResource = generator.generateGlobalSecondaryIndex(config.getContext(), config.getSubContext(), config.getRegion(), name, index.indexName());
            addIndex(tableResource, AWSDynamoDbKosTerms.hasGlobalSecondaryIndex, indexResource, index.indexName(), index.indexArn(),
                    index.keySchema(), attributes, index.itemCount(), index.indexSizeBytes());
            addNullableResourceToModel(indexResource, AWSDynamoDbKosTerms.hasIndexStatus,
                    DynamoDBGlobalSecondaryIndexStatus.getGlobalSecondaryIndexStatusResource(index.indexStatusAsString()));
        });
        // Local indexes get no status; otherwise they are written like global ones.
        table.localSecondaryIndexes().forEach(index -> addIndex(tableResource, AWSDynamoDbKosTerms.hasLocalSecondaryIndex,
                generator.generateLocalSecondaryIndex(config.getContext(), config.getSubContext(), config.getRegion(), name, index.indexName()),
                index.indexName(), index.indexArn(), index.keySchema(), attributes, index.itemCount(), index.indexSizeBytes()));

        if (table.streamSpecification() != null) {
            addNullableBooleanLiteralToModel(tableResource, AWSDynamoDbKosTerms.streamEnabled, table.streamSpecification().streamEnabled());
            addNullableResourceToModel(tableResource, AWSDynamoDbKosTerms.hasStreamViewType,
                    DynamoDBStreamViewType.getStreamViewTypeResource(table.streamSpecification().streamViewTypeAsString()));
        }
        // A disabled stream keeps its ARN for a while, so its status is read from DynamoDB Streams.
        if (table.latestStreamArn() != null) {
            // The stream resource is coined from context, subContext and the stream ARN, not from
            // the region or the table name.
            val stream = generator.generateDynamoDBStream(config.getContext(), config.getSubContext(), table.latestStreamArn());
            catalogModel.add(stream, AWSDynamoDbKosTerms.arn, table.latestStreamArn());
            catalogModel.add(tableResource, AWSDynamoDbKosTerms.hasStream, stream);
            // One DynamoDB Streams call per table that has a stream ARN.
            val streamDescription = streamsClient.describeStream(request -> request.streamArn(table.latestStreamArn())).streamDescription();
            addNullableResourceToModel(stream, AWSDynamoDbKosTerms.hasStreamStatus,
                    DynamoDBStreamStatus.getStreamStatusResource(streamDescription.streamStatusAsString()));
        }
    }

    /**
     * Shared by global and local indexes: links the index from the table under the given property
     * and writes its title, ARN, counts and key schema.
     */
    private void addIndex(Resource tableResource, Property indexProperty, Resource indexResource, String indexName,
                          String indexArn, List<KeySchemaElement> keySchema, Map<String, Resource> attributes, Long itemCount, Long sizeInBytes) {
        catalogModel.add(tableResource, indexProperty, indexResource);
        catalogModel.add(indexResource, KosTerms.title, indexName);
        addNullableStringLiteralToModel(indexResource, AWSDynamoDbKosTerms.arn, indexArn);
        addNullableLongLiteralToModel(indexResource, AWSDynamoDbKosTerms.itemCount, itemCount);
        addNullableLongLiteralToModel(indexResource, AWSDynamoDbKosTerms.sizeInBytes, sizeInBytes);
        addKeySchema(indexResource, keySchema, attributes);
    }

    private void addKeySchema(Resource subject, List<KeySchemaElement> keySchema, Map<String, Resource> attributes) {
        // RANGE elements become sort keys, and every other key type, HASH among them, becomes a
        // partition key; a name not found in attributes yields null for the nullable adder.
        keySchema.forEach(key -> addNullableResourceToModel(subject,
                "RANGE".equals(key.keyTypeAsString()) ? AWSDynamoDbKosTerms.hasSortKey : AWSDynamoDbKosTerms.hasPartitionKey,
                attributes.get(key.attributeName())));
    }

    @Override
    protected String getCollectorName() {
        return COLLECTOR_NAME;
    }

    @Override
    protected String getCollectorCategory() {
        return "Database";
    }
}
