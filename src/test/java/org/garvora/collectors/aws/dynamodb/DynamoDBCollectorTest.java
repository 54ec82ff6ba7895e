/*
 * Tests DynamoDB cataloging end to end through the CLI against a local HTTP stub, then checks the
 * table include/exclude filter and the mapping from AWS status strings to vocabulary terms.
 */
package org.garvora.collectors.aws.dynamodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.vocabulary.RDF;
import org.garvora.AWSDynamoDbKosTerms;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.dynamodb.DynamoDbStub;
import world.data.catalog.cli.kos.DwccKosCli;

class DynamoDBCollectorTest {

    @Test
    void catalogsTheTablesOfTheStandIn(@TempDir Path dir) throws Exception {
        // Port 0 lets the OS pick a free port, and the port actually bound is read back from the
        // server address.
        HttpServer server = DynamoDbStub.start(0);
        String endpoint = "http://127.0.0.1:" + server.getAddress().getPort();
        // These system properties point both the DynamoDB and the Streams endpoints at the stub
        // and supply fixed static credentials for the SDK.
        Map<String, String> properties = Map.of("aws.endpointUrlDynamoDb", endpoint, "aws.endpointUrlDynamoDbStreams", endpoint,
                "aws.accessKeyId", "test", "aws.secretAccessKey", "test");
        properties.forEach(System::setProperty);
        try {
            // Exit code 0 means the command completed, and it writes its Turtle file under the -o
            // directory.
            assertEquals(0, DwccKosCli.execute("catalog-amazon-dynamodb", "-n", "demo", "-o", dir.toString(), "--aws-region", "us-east-1"));
        } finally {
            // Clearing the properties in finally stops later tests in the same JVM from inheriting
            // the endpoint or credentials, even when the run throws.
            properties.keySet().forEach(System::clearProperty);
            server.stop(0);
        }

        // The file name combines the source type with the -n catalog name.
        Model model = RDFDataMgr.loadModel(dir.resolve("DynamoDB.demo.dwec.ttl").toString());
        // Exactly three tables are expected: orders, customers and sessions_tmp, each of which is
        // checked in the query below.
        assertEquals(3, model.listSubjectsWithProperty(RDF.type, AWSDynamoDbKosTerms.DynamoDBTable).toList().size());
        // One ASK query checks keys, indexes, statuses and streams together, and its blank nodes
        // match any node, so only the shape of the data matters, not the minted IRIs.
        assertTrue(QueryExecutionFactory.create("""
                PREFIX kos: <https://open-kos.org/schema/>
                PREFIX d: <https://open-kos.org/ext/kos-aws-dynamodb/>
                ASK {
                  [] kos:title "orders"; d:hasTableStatus d:TABLE_STATUS_ACTIVE; d:hasTableClass d:TABLE_CLASS_STANDARD;
                     d:hasPartitionKey [ kos:title "customerId"; d:hasAttributeType d:ATTRIBUTE_TYPE_STRING ];
                     d:hasSortKey [ kos:title "orderDate" ];
                     d:hasGlobalSecondaryIndex [ kos:title "status-index"; d:hasIndexStatus d:GLOBAL_SECONDARY_INDEX_STATUS_ACTIVE ];
                     d:hasLocalSecondaryIndex [ d:hasSortKey [ kos:title "total"; d:hasAttributeType d:ATTRIBUTE_TYPE_NUMBER ] ];
                     d:hasStreamViewType d:STREAM_VIEW_TYPE_NEW_AND_OLD_IMAGE;
                     d:hasStream [ d:hasStreamStatus d:STREAM_STATUS_ENABLED ] .
                  [] kos:title "customers"; d:hasTableClass d:TABLE_CLASS_STANDARD_INFREQUENT_ACCESS;
                     d:hasGlobalSecondaryIndex [ d:hasIndexStatus d:GLOBAL_SECONDARY_INDEX_STATUS_CREATING ] .
                  [] kos:title "sessions_tmp"; d:hasTableStatus d:TABLE_STATUS_UPDATING;
                     d:hasPartitionKey [ d:hasAttributeType d:ATTRIBUTE_TYPE_BINARY ];
                     d:hasStream [ d:hasStreamStatus d:STREAM_STATUS_ENABLING ] .
                }""", model).execAsk());
    }

    @Test
    void includePatternsTakePrecedenceOverExcludePatterns() {
        // When include patterns exist, the exclude list is ignored: "orders" is kept even though
        // it is excluded, "customers" matches cust.*, and "orders_v2" is dropped because a pattern
        // must match the whole name.
        DynamoDBCollectorConfig both = DynamoDBCollectorConfig.builder()
                .includedTables(List.of("orders", "cust.*")).excludedTables(List.of("orders")).build();
        assertTrue(both.shouldHarvestTable("orders"));
        assertTrue(both.shouldHarvestTable("customers"));
        assertFalse(both.shouldHarvestTable("orders_v2"));

        // Without includes, exclusion alone decides: sessions_tmp matches sessions.* and is
        // skipped, and every other name is harvested.
        DynamoDBCollectorConfig excludeOnly = DynamoDBCollectorConfig.builder().excludedTables(List.of("sessions.*")).build();
        assertFalse(excludeOnly.shouldHarvestTable("sessions_tmp"));
        assertTrue(excludeOnly.shouldHarvestTable("orders"));
    }

    @Test
    void awsStatusStringsMapToTheirTerms() {
        // Strings map by their exact upper-case name, and NEW_AND_OLD_IMAGES maps to a term
        // spelled with the singular IMAGE.
        assertEquals(AWSDynamoDbKosTerms.TABLE_STATUS_INACCESSIBLE_ENCRYPTION_CREDENTIALS,
                DynamoDBTableStatus.getTableStatusResource("INACCESSIBLE_ENCRYPTION_CREDENTIALS"));
        assertEquals(AWSDynamoDbKosTerms.GLOBAL_SECONDARY_INDEX_STATUS_DELETING,
                DynamoDBGlobalSecondaryIndexStatus.getGlobalSecondaryIndexStatusResource("DELETING"));
        assertEquals(AWSDynamoDbKosTerms.STREAM_STATUS_DISABLED, DynamoDBStreamStatus.getStreamStatusResource("DISABLED"));
        assertEquals(AWSDynamoDbKosTerms.STREAM_VIEW_TYPE_NEW_AND_OLD_IMAGE,
                DynamoDBStreamViewType.getStreamViewTypeResource("NEW_AND_OLD_IMAGES"));
        // Lower-case input and null input both give null rather than throwing, so matching is
        // case-sensitive.
        assertNull(DynamoDBTableStatus.getTableStatusResource("active"));
        assertNull(DynamoDBStreamStatus.getStreamStatusResource(null));
    }
}
