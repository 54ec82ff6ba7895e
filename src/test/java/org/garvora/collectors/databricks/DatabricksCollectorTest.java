/*
 * Exercises Databricks cataloging through the CLI against a REST server and a JDBC server started
 * once per class. One RDF query checks catalogs, workspace objects, jobs and lineage, another test
 * checks that a bad token is refused, and two static helpers are tested for table properties and
 * JDBC URLs.
 */
package org.garvora.collectors.databricks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.Map;

import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.riot.RDFDataMgr;
import org.garvora.KosConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.databricks.DatabricksStub;
import world.data.catalog.cli.kos.DwccKosCli;

/** Runs catalog-databricks against the workspace REST stand-in and the JDBC stand-in (stubs.databricks). */
class DatabricksCollectorTest {

    private static HttpServer server;
    private static String host;

    @BeforeAll
    static void startStandIn() throws Exception {
        server = DatabricksStub.start(0);
        // host includes the scheme and the chosen port and is passed as the -s server argument.
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
    }

    /**
     * Only the output directory and the token vary between calls, while the catalog name, HTTP
     * path and -A flag stay fixed; the method returns the CLI exit code.
     */
    int run(Path dir, String token) {
        return DwccKosCli.execute("catalog-databricks", "-n", "demo", "-o", dir.toString(), "-s", host,
                "--http-path", "/sql/1.0/warehouses/demo", "--token", token, "-A");
    }

    @Test
    void catalogsCatalogsWorkspaceJobsAndLineage(@TempDir Path dir) {
        // This token is the one the server accepts, in contrast to the rejected one in
        // aWrongTokenEndsTheRun.
        assertEquals(0, run(dir, "dapi-demo-token"));

        // The file name joins the source type and the -n name.
        Model model = RDFDataMgr.loadModel(dir.resolve("Databricks.demo.dwec.ttl").toString());
        // Shared variables tie the patterns together: ?amount links the orders column to the view
        // and summary columns, ?orders and ?run link the summary's derivation to the job, and
        // revenue in the finance catalog reads from order_summary in main, so the lineage crosses
        // catalogs and any single missing link fails the whole ASK.
        assertTrue(QueryExecutionFactory.create("""
                PREFIX kos: <https://open-kos.org/schema/>
                PREFIX d: <https://open-kos.org/ext/kos-databricks/>
                PREFIX prov: <http://www.w3.org/ns/prov#>
                ASK {
                  ?main a kos:Database; kos:localId "main"; kos:hasSchema ?sales;
                     d:hasDatabricksTag [ kos:keyValuePairKey "domain"; kos:keyValuePairValue "sales" ] .
                  ?sales kos:localId "sales"; kos:hasTable ?orders, ?customers, ?summary, ?view;
                     d:hasDatabricksTag [ kos:keyValuePairKey "steward" ] .
                  ?orders kos:localId "orders"; d:databricksTableType "EXTERNAL"; d:databricksTableProvider "delta";
                     d:databricksTableSize 40960; d:databricksTableFileCount 4; d:databricksTableVersion 12;
                     d:databricksTablePartitionColumns "ordered_on"; kos:hasOwner [ kos:localId "etl@acme.example" ];
                     kos:hasKeyValuePair [ kos:keyValuePairKey "delta.appendOnly"; kos:keyValuePairValue "true" ];
                     kos:sourcedDataFrom [ a <https://open-kos.org/ext/kos-aws-s3/S3Object> ];
                     kos:hasColumn ?amount .
                  ?customers kos:localId "customers"; d:hasDatabricksTag [ kos:keyValuePairKey "contains_pii" ];
                     kos:hasColumn [ kos:localId "name"; d:hasDatabricksTag [ kos:keyValuePairKey "pii" ] ] .
                  ?view a kos:DatabaseView; kos:localId "customer_orders"; kos:hasColumn [ kos:localId "amount"; kos:selectsDataFrom ?amount ] .
                  ?summary kos:localId "order_summary"; kos:sourcedDataFrom ?orders; prov:wasGeneratedBy ?job;
                     prov:qualifiedDerivation [ prov:entity ?orders; prov:hadActivity ?run ];
                     kos:hasColumn ?total . ?total kos:localId "total_amount"; kos:selectsDataFrom ?amount .
                  ?revenue kos:localId "revenue"; kos:sourcedDataFrom ?summary; kos:hasColumn [ kos:selectsDataFrom ?total ] .
                  ?run a prov:Activity; kos:localId "9002"; prov:wasAssociatedWith ?job .
                  ?job a d:DatabricksJob; kos:title "Nightly orders load"; d:jobRunAs "etl@acme.example";
                     d:containsTask ?ingest, ?refresh; d:containsCluster ?cluster .
                  ?ingest kos:localId "ingest_orders"; d:hasTaskType d:DATABRICKS_TASK_TYPE_NOTEBOOK; kos:sourcedDataFrom ?notebook .
                  ?refresh kos:localId "refresh_summary"; d:dependsOn ?ingest; d:usesCluster ?cluster;
                     d:hasLibrary [ d:taskLibraryUri "pandas==2.2.0" ] .
                  ?cluster kos:title "Shared analytics"; d:autoscaleMaxWorkers 4 .
                  ?folder a d:DatabricksFolder; kos:title "/Shared/etl"; d:containsDatabricksResource ?notebook .
                  ?notebook a d:DatabricksNotebook; kos:title "/Shared/etl/ingest_orders"; d:hasLanguage d:DATABRICKS_NOTEBOOK_LANGUAGE_PYTHON .
                  [] a d:DatabricksExternalLocation; kos:localId "raw_landing"; d:hasType d:DATABRICKS_EXTERNAL_LOCATION_TYPE_S3;
                     d:connectsToDatasource [ a <https://open-kos.org/ext/kos-aws-s3/S3Object> ]; d:usesStorageCredential ?credential .
                  ?credential a d:DatabricksStorageCredential; d:credential "arn:aws:iam::123456789012:role/raw-reader" .
                  # a location whose URL the cataloger cannot see is catalogued without one
                  [] a d:DatabricksExternalLocation; kos:localId "finance_exports"; kos:hasOwner [] .
                  ?finance a kos:Database; kos:localId "finance"; kos:hasSchema [ kos:hasTable ?revenue ] .
                }""", model).execAsk());
    }

    @Test
    void aWrongTokenEndsTheRun(@TempDir Path dir) {
        // Any non-zero exit passes, so the test does not fix a particular error code.
        assertNotEquals(0, run(dir, "not-the-token"));
    }

    @Test
    void tablePropertiesAreReadAsKeyValuePairs() {
        // The bracketed, comma-separated key=value text becomes a map with one entry per pair, and
        // Map equality ignores entry order.
        assertEquals(Map.of("delta.minReaderVersion", "1", "delta.appendOnly", "true"),
                DatabricksCollector.extractKeyValuePairs("[delta.minReaderVersion=1,delta.appendOnly=true]"));
    }

    @Test
    void jdbcUrlNamesPortAndCatalogOnlyWhenGiven() {
        // Both expected URLs end with this agent suffix, so the version here must equal what the
        // collector embeds when it runs.
        String agent = ";AuthMech=3;EnableArrow=0;UserAgentEntry=datadotworld/" + KosConfig.getVersion();
        // Given port 443 and catalog main, the URL carries host:443 and ends with
        // ;ConnCatalog=main after the agent settings.
        assertEquals("jdbc:databricks://adb-1.cloud.databricks.com:443;HttpPath=/sql/1.0/warehouses/w1" + agent + ";ConnCatalog=main",
                DatabricksCollector.makeJdbcUrl("adb-1.cloud.databricks.com", 443, "/sql/1.0/warehouses/w1", "main"));
        // With a null port and a null catalog, both the :port part and the ConnCatalog setting are
        // left out rather than written as empty or null.
        assertEquals("jdbc:databricks://adb-1.cloud.databricks.com;HttpPath=/sql/1.0/warehouses/w1" + agent,
                DatabricksCollector.makeJdbcUrl("adb-1.cloud.databricks.com", null, "/sql/1.0/warehouses/w1", null));
    }
}
