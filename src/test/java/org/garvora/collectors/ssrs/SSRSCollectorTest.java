/*
 * Tests the SSRS and PBIRS collectors through the CLI against an in-process HTTP stub that listens
 * on a free port. The resulting catalogs are checked with SPARQL ASK, and two direct checks cover
 * paging in catalogCommonResources and the messages printed when a run fails. collect starts the
 * stub, runs one command, stops the stub and loads the written file. run captures System.err for
 * the length of one CLI call, so tests can read the error text and the exit code together.
 */
package org.garvora.collectors.ssrs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.vocabulary.RDF;
import org.garvora.SSRSKosTerms;
import org.garvora.collectors.ssrs.model.CatalogItemType;
import org.garvora.collectors.ssrs.model.ReportServerItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ssrs.SsrsStub;
import world.data.catalog.cli.kos.DwccKosCli;

class SSRSCollectorTest {

    /**
     * Prepended to every query. The xsd: prefix is needed for the typed dateTime and long literals
     * in the patterns.
     */
    private static final String PREFIXES = """
            PREFIX kos: <https://open-kos.org/schema/>
            PREFIX s: <https://open-kos.org/ext/kos-ssrs/>
            PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>
            """;

    @Test
    void catalogsTheReportServer(@TempDir Path dir) throws Exception {
        // The stub is stopped before the file is loaded, because everything needed is already on
        // disk.
        Model model = collect(dir, "catalog-ssrs", "SSRS");
        // In the text block "\\\\" becomes "\\" in the SPARQL text, which SPARQL's string escape
        // reads as a single backslash in the user name. FILTER NOT EXISTS requires that the policy
        // on /Sales carries no Browser role, only Content Manager.
        assertTrue(ask(model, """
                ASK {
                  ?root s:itemPath "/"; s:containsResource ?sales .
                  ?sales a s:SsrsFolder; s:itemPath "/Sales"; s:containsResource ?quarterly, ?linked, ?kpi .
                  ?quarterly s:itemPath "/Sales/Quarterly"; s:containsResource ?report .
                  ?report a s:SsrsReport; kos:title "/Sales/Quarterly/Quarterly Revenue";
                     kos:created "2023-04-02T14:00:00Z"^^xsd:dateTime; kos:lastModified "2024-01-15T09:00:00Z"^^xsd:dateTime;
                     kos:createdBy [ kos:title "CONTOSO\\\\jsmith" ]; kos:lastModifiedBy [ kos:title "CONTOSO\\\\analyst" ];
                     kos:usesDataFrom ?orders, ?rates, [ a s:SsrsReferenceDataset; kos:title "Totals"; s:linkedToOriginalDataset ?totals ] .
                  ?orders s:hasDatasetCategory s:INTEGRATED_DATASET; kos:title "/Sales/Quarterly/Quarterly Revenue/Orders" .
                  ?rates s:hasDataSourceCategory s:INTEGRATED_DATA_SOURCE; s:connectionString "http://files.contoso.test/rates.xml" .
                  ?linked a s:SsrsLinkedReport; kos:title "Quarterly Revenue (EMEA)"; s:parameterizesReport ?report .
                  ?kpi a s:SsrsKpiReport; s:valueFormat "Currency"; s:visualization "Bar"; kos:usesDataFrom ?totals .
                  ?totals s:hasDatasetCategory s:SHARED_DATASET; s:itemPath "/Datasets/RegionTotals"; kos:sourcedDataFrom ?salesDw .
                  ?salesDw s:hasDataSourceCategory s:SHARED_DATA_SOURCE; s:isEnabled true .
                  ?policy s:specifiesAccessConstraintsFor ?sales; s:groupUserName "CONTOSO\\\\jsmith";
                     s:referencesRole [ s:policyRoleName "Content Manager" ] .
                  FILTER NOT EXISTS { ?policy s:referencesRole [ s:policyRoleName "Browser" ] }
                }"""));
        // A report names a shared data source by path only; the collector looks the path up and
        // links the report to it, through a reference when the report calls it by another name.
        // The report's reference to a data source that no longer exists is skipped.
        assertTrue(ask(model, """
                ASK {
                  [] kos:localId "r-quarterly-revenue"; kos:usesDataFrom [ a s:SsrsReferenceDataSource; kos:title "SalesDS";
                     s:linkedWithActualDataSource ?salesDw ] .
                  ?salesDw s:itemPath "/Data Sources/SalesDW"; s:connectionString "Data Source=sqlprod01;Initial Catalog=SalesDW" .
                  [] kos:localId "r-customers"; kos:usesDataFrom ?salesDw .
                }"""));
        // Power BI report types must not appear in an SSRS run; they are expected only from
        // catalog-pbirs, which the next test checks.
        assertFalse(model.contains(null, RDF.type, SSRSKosTerms.PbirsPowerBIReport));
    }

    @Test
    void pbirsAddsPowerBIReportsAndWorkbooks(@TempDir Path dir) throws Exception {
        // Same stub and credentials as the SSRS test, but the PBIRS command with its own file
        // label. The final triple checks that plain SSRS reports such as r-customers are still
        // cataloged.
        Model model = collect(dir, "catalog-pbirs", "PBIRS");
        // The Finance folder is not readable by the collector's user; its items and the data source
        // in it are still cataloged, without a folder.
        assertTrue(ask(model, """
                ASK {
                  [] s:itemPath "/Sales"; s:containsResource ?overview .
                  ?overview a s:PbirsPowerBIReport; kos:title "Sales Overview"; kos:externalUrl ?url;
                     kos:usesDataFrom [ s:connectionString "sqlprod01;SalesDW"; s:hasDataSourceCategory s:INTEGRATED_DATA_SOURCE ] .
                  FILTER(STRENDS(STR(?url), "/Reports/powerbi/Sales/Sales%20Overview"))
                  [] a s:PbirsPowerBIReport; s:itemPath "/Finance/Cash Flow"; kos:usesDataFrom ?ledger .
                  ?ledger s:connectionString "sqlfin01;Ledger" .
                  FILTER NOT EXISTS { [] s:containsResource ?ledger }
                  ?book a s:PbirsExcelWorkbook; s:itemPath "/Finance/Budget 2024.xlsx"; s:itemSize "48213"^^xsd:long .
                  [] s:specifiesAccessConstraintsFor ?book; s:groupUserName "LOCAL\\\\tester" .
                  [] a s:SsrsReport; kos:localId "r-customers" .
                }"""));
    }

    /**
     * A page shorter than the limit does not end paging. The fetch function returns one item for
     * the first two calls and an empty list for the third, and paging stops only then. The skip
     * grows by the limit, 0, 2, 4, not by the number of items received.
     */
    @Test
    void pagingStopsOnlyAtAnEmptyPage() {
        ReportServerItem item = new ReportServerItem();
        item.setType(CatalogItemType.Unknown);
        List<String> filters = new ArrayList<>();
        // The function records each query string it is given, so the assertion can check the exact
        // sequence of $top and $skip values.
        new SSRSCollector().catalogCommonResources(SSRSCollectorConfig.builder().paginationLimit(2).build(), null, filter -> {
            filters.add(filter);
            return filters.size() < 3 ? List.of(item) : List.of();
        }, "host");
        assertEquals(List.of("?$top=2&$skip=0", "?$top=2&$skip=2", "?$top=2&$skip=4"), filters);
    }

    /**
     * With the stub up, a dry run with the right password exits 0 and a wrong password fails with
     * the HTTP 401 code in stderr. Once the stub is stopped, the same URL gets no answer and the
     * dry run reports that.
     */
    @Test
    void failuresEndWithAMessage(@TempDir Path dir) throws Exception {
        // Port 0 lets the system choose a free port; the port actually bound is read back from the
        // server address.
        HttpServer server = SsrsStub.start(0);
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + SsrsStub.BASE_PATH;
        try {
            assertEquals(0, run(dir, "catalog-ssrs", baseUrl, "secret", "--dry-run").exitCode());
            Run wrongPassword = run(dir, "catalog-ssrs", baseUrl, "wrong");
            assertNotEquals(0, wrongPassword.exitCode());
            assertTrue(wrongPassword.err().contains("HTTP error code 401"), wrongPassword.err());
        } finally {
            // Stopping in finally releases the port even when an assertion fails. The stop also
            // sets up the no-response case below, because baseUrl still names this port.
            server.stop(0);
        }
        Run serverDown = run(dir, "catalog-ssrs", baseUrl, "secret", "--dry-run");
        assertNotEquals(0, serverDown.exitCode());
        assertTrue(serverDown.err().contains("SSRS collector dry run failed. Status: no response from " + baseUrl), serverDown.err());
    }

    private static Model collect(Path dir, String command, String label) throws Exception {
        HttpServer server = SsrsStub.start(0);
        try {
            Run run = run(dir, command, "http://127.0.0.1:" + server.getAddress().getPort() + SsrsStub.BASE_PATH, "secret");
            // The captured stderr is the failure message, so a failed collection shows why it
            // failed.
            assertEquals(0, run.exitCode(), run.err());
        } finally {
            server.stop(0);
        }
        // The file name is the label followed by the catalog name "demo" given with -n.
        return RDFDataMgr.loadModel(dir.resolve(label + ".demo.dwec.ttl").toString());
    }

    private record Run(int exitCode, String err) {
    }

    /**
     * In Java source the user name holds one backslash. Extra options are appended after the fixed
     * ones.
     */
    private static Run run(Path dir, String command, String baseUrl, String password, String... more) {
        List<String> args = new ArrayList<>(List.of(command, "-n", "demo", "-o", dir.toString(),
                "--base-url", baseUrl, "--username", "LOCAL\\tester", "--password", password));
        args.addAll(List.of(more));
        // System.err is replaced for the whole JVM, so anything written to it during the call ends
        // up in the buffer. Autoflush makes sure the text is in the buffer once execute returns.
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true));
        try {
            return new Run(DwccKosCli.execute(args.toArray(String[]::new)), buffer.toString());
        } finally {
            // Restored in finally, so later output reaches the real stderr even if execute throws.
            System.setErr(err);
        }
    }

    /**
     * The query text must contain the full ASK form; only the prefixes are added here.
     */
    private static boolean ask(Model model, String query) {
        return QueryExecutionFactory.create(PREFIXES + query, model).execAsk();
    }
}
