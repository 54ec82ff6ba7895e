/*
 * Tests dbt Cloud cataloging in two ways. One CLI run against a local API server checks the
 * emitted account, project, environment, job, run and dbt lineage. Direct collector calls then
 * vary the project, environment and job selectors to show which run is chosen. A last test shows
 * how a rejected API key is reported.
 */
package org.garvora.collectors.dbt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.vocabulary.RDF;
import org.garvora.CollectorException;
import org.garvora.DbtCloudKosTerms;
import org.garvora.DbtKosTerms;
import org.garvora.KosTerms;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.dbtcloud.DbtCloudStub;
import world.data.catalog.cli.kos.DwccKosCli;

class DbtCloudCollectorTest {

    private static HttpServer server;
    private static String host;

    @BeforeAll
    static void startStandIn() throws Exception {
        server = DbtCloudStub.start(0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
    }

    @Test
    void catalogsTheProjectOfTheLatestSuccessfulRun(@TempDir Path dir) {
        // Account 1001 and the project name select the data the server returns, and the project is
        // given by name here.
        assertEquals(0, DwccKosCli.execute("catalog-dbt-cloud", "-n", "demo", "-o", dir.toString(), "--dbt-cloud-host", host,
                "--dbt-cloud-api-key", "demo-token", "--account-id", "1001", "--project", "Jaffle Shop"));

        // The file name is the dbt-cloud prefix plus the -n name.
        Model model = RDFDataMgr.loadModel(dir.resolve("dbt-cloud.demo.dwec.ttl").toString());
        // Three models and two sources are expected; the query below then checks the chain
        // customer_orders to stg_customers to shop.customers.
        assertEquals(3, model.listSubjectsWithProperty(RDF.type, DbtKosTerms.DbtModel).toList().size());
        assertEquals(2, model.listSubjectsWithProperty(RDF.type, DbtKosTerms.DbtSource).toList().size());
        assertTrue(QueryExecutionFactory.create("""
                PREFIX kos: <https://open-kos.org/schema/>
                PREFIX dbt: <https://open-kos.org/ext/kos-dbt/>
                PREFIX c: <https://open-kos.org/ext/kos-dbt-cloud/>
                PREFIX prov: <http://www.w3.org/ns/prov#>
                ASK {
                  ?account a c:Account; kos:title "Acme Analytics" .
                  ?project a c:Project; kos:title "Jaffle Shop"; c:controlledBy ?account; c:repositoryName "acme/jaffle-shop" .
                  ?environment a c:Environment; kos:title "Production"; c:hasProject ?project;
                     kos:hasKeyValuePair [ kos:keyValuePairKey "hostname"; kos:keyValuePairValue "warehouse.acme.example" ] .
                  ?job a c:Job; kos:title "Nightly build"; c:configuredBy ?environment; c:scheduleCronSpecification "0 2 * * *";
                     c:hasCommandSteps [ c:hasStep [ kos:listIndex 2; c:command "dbt docs generate" ] ] .
                  ?run a c:Run; kos:localId "5001"; c:hasProject ?project; c:generatedArtifactsFor ?dbtProject;
                     prov:endedAtTime ?finished .
                  ?dbtProject a dbt:DbtProject; dbt:hasModel ?orders; dbt:hasSource ?source;
                     kos:hasDatabaseConnectionInfo [ kos:hasDatabaseType kos:DB_TYPE_POSTGRESQL; kos:databaseName "analytics" ] .
                  ?orders kos:title "customer_orders"; dbt:materialization "table"; kos:selectsDataFrom ?customers;
                     kos:hasColumn [ kos:title "order_count"; kos:columnTypeName "bigint"; kos:description "How many orders the customer placed." ] .
                  ?customers kos:title "stg_customers"; kos:selectsDataFrom ?source .
                  ?source kos:title "shop.customers"; kos:hasColumn [ kos:title "id"; kos:description "Customer key in the shop" ] .
                }""", model).execAsk());
    }

    @Test
    void projectAndEnvironmentAreFoundByIdOrByName() {
        // A project or environment can be given either by id or by name, and both spellings here
        // select run 5002.
        assertEquals("5002", collectedRun("2001", "Staging", null));
        assertEquals("5002", collectedRun("Jaffle Shop", "3002", null));
        // Environment names are only unique within a project; the sandbox project's "Production" is listed first.
        assertEquals("5001", collectedRun("Jaffle Shop", "Production", null));
        // An unknown project is not an error: collect returns normally, no Run is emitted, and the
        // helper gives null.
        assertNull(collectedRun("No such project", null, null));
    }

    @Test
    void theLatestSuccessfulRunPassingTheFiltersIsCollected() {
        // Run 5003 finished later, but failed.
        assertEquals("5001", collectedRun("Jaffle Shop", null, null));
        // A job named by title narrows the choice to that job's runs, which picks 5002.
        assertEquals("5002", collectedRun("Jaffle Shop", null, "Staging check"));
        // Filters combine, and when no successful run matches both the Staging environment and job
        // 4001, nothing is collected.
        assertNull(collectedRun("Jaffle Shop", "Staging", "4001"));
    }

    @Test
    void aWrongApiKeyIsReportedAsSuch() {
        // The rejection surfaces from collect as a CollectorException, and the message doubles as
        // the assertion's failure text so a mismatch shows what was said instead.
        CollectorException e = assertThrows(CollectorException.class, () -> collect("wrong", "Jaffle Shop", null, null));
        assertTrue(e.getMessage().contains("rejected the API key"), e.getMessage());
    }

    /**
     * Takes the first Run found, so it assumes at most one run per collection, and it returns null
     * when none was emitted.
     */
    private static String collectedRun(String project, String environment, String job) {
        Model model = collect("demo-token", project, environment, job);
        var runs = model.listSubjectsWithProperty(RDF.type, DbtCloudKosTerms.Run).toList();
        return runs.isEmpty() ? null : runs.get(0).getProperty(KosTerms.localId).getString();
    }

    /**
     * Runs the collector in-process and sets the catalog name and IRI base directly rather than
     * through CLI flags; a null environment or job means no filter on it.
     */
    private static Model collect(String apiKey, String project, String environment, String job) {
        DbtCloudCollector collector = new DbtCloudCollector();
        collector.collect(DbtCloudCollectorConfig.builder().catalogName("demo").iriBase("https://demo.example/")
                .dbtCloudHost(host).dbtCloudApiKey(apiKey).account(1001).project(project)
                .environmentIdOrName(environment).jobIdOrName(job).build());
        return collector.getCatalogModel();
    }
}
