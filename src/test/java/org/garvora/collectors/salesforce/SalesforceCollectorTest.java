/*
 * Runs the catalog-salesforce command through DwccKosCli against the HTTPS server started by
 * SalesforceStub and checks objects, fields, picklists, reports and dashboards in the written
 * Turtle file. The @BeforeAll method trusts the stub's key store, starts the server and runs one
 * default harvest into the shared model demo, which most checks read. Other tests do their own
 * runs, using the stub's static request log and failure injection to observe batching and retries.
 * run and execute share one fixed set of credentials and the server's port, and the lookup helpers
 * find objects and fields by localId.
 */
package org.garvora.collectors.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.vocabulary.RDF;
import org.garvora.KosTerms;
import org.garvora.SalesforceKosTerms;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.salesforce.SalesforceStub;
import world.data.catalog.cli.kos.DwccKosCli;

class SalesforceCollectorTest {

    private static HttpServer server;
    private static Model demo;

    @BeforeAll
    static void startStandIn(@TempDir Path dir) throws Exception {
        // The trust-store properties are set before the server starts and before any request, so
        // the client's TLS connections accept the certificate from the stub's bundled key store.
        System.setProperty("javax.net.ssl.trustStore", Path.of(SalesforceStub.class.getResource(SalesforceStub.KEY_STORE).toURI()).toString());
        System.setProperty("javax.net.ssl.trustStorePassword", SalesforceStub.KEY_STORE_PASSWORD);
        server = SalesforceStub.start(0);
        // demo comes from this single run, so every test reading it depends on this run having
        // exited 0.
        demo = run(dir);
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
    }

    @Test
    void catalogsObjectsFieldsReportsAndDashboards() {
        // Titles are compared, not API names: the custom object Invoice__c appears under the title
        // Invoice.
        assertEquals(Set.of("Account", "User", "Invoice", "Campaign"), objectTitles(demo));
        Resource account = withLocalId(demo, SalesforceKosTerms.SalesforceObject, "Account");
        Resource invoice = withLocalId(demo, SalesforceKosTerms.SalesforceObject, "Invoice__c");
        assertTrue(invoice.hasProperty(RDF.type, SalesforceKosTerms.CustomResource));
        assertEquals("Invoices sent to accounts", invoice.getProperty(KosTerms.description).getString());

        Resource industry = field(demo, "Account", "Industry");
        assertTrue(industry.hasProperty(RDF.type, SalesforceKosTerms.PicklistField));
        // Collects each allowed picklist value with its active flag; toMap throws on a repeated
        // key, so a duplicated value also fails the test.
        Map<String, Boolean> values = industry.listProperties(SalesforceKosTerms.allowsValue).mapWith(s -> s.getResource()).toList().stream()
                .collect(Collectors.toMap(v -> v.getProperty(SalesforceKosTerms.picklistItemValue).getString(),
                        v -> v.getProperty(SalesforceKosTerms.picklistItemActiveStatus).getBoolean()));
        // The inactive value is kept and marked false rather than left out.
        assertEquals(Map.of("Banking", true, "Retail", true, "Telegraphy", false), values);
        // The lookup field Account__c points at the same Account resource the object lookup found.
        assertEquals(account, field(demo, "Invoice__c", "Account__c").getPropertyResourceValue(SalesforceKosTerms.referencesObject));

        Resource amount = field(demo, "Invoice__c", "Amount__c");
        assertEquals("Total before tax", amount.getProperty(SalesforceKosTerms.inlineHelpText).getString());
        // The timestamp's lexical form is kept with seconds and the Z zone.
        assertEquals("2024-03-05T08:17:00Z", amount.getProperty(KosTerms.lastModified).getLiteral().getLexicalForm());
        assertEquals("Bo Builder", amount.getPropertyResourceValue(KosTerms.lastModifiedBy).getProperty(KosTerms.localId).getString());
        assertEquals("Amount__c * 0.2", field(demo, "Invoice__c", "Tax__c").getProperty(SalesforceKosTerms.formula).getString());

        Resource report = withLocalId(demo, SalesforceKosTerms.Report, "00OSTUB000000001");
        assertEquals(SalesforceKosTerms.REPORT_FORMAT_TABULAR, report.getPropertyResourceValue(SalesforceKosTerms.hasFormat));
        List<Resource> columns = report.listProperties(SalesforceKosTerms.containsDetailColumn).mapWith(s -> s.getResource()).toList();
        // Exactly three detail columns, at least one of them tracing to the Amount__c field
        // resource.
        assertEquals(3, columns.size());
        assertTrue(columns.stream().anyMatch(c -> c.hasProperty(KosTerms.usesDataFrom, amount)));

        Resource dashboard = withLocalId(demo, SalesforceKosTerms.Dashboard, "01ZSTUB000000001");
        assertEquals("Revenue Overview", dashboard.getProperty(KosTerms.title).getString());
        assertEquals(SalesforceKosTerms.DASHBOARD_TYPE_SPECIFIED_USER, dashboard.getPropertyResourceValue(SalesforceKosTerms.hasDashboardType));
    }

    @Test
    void mapsDescribeTypesToFieldTypes() {
        Map<String, Resource> expected = Map.ofEntries(
                Map.entry("Account.Id", SalesforceKosTerms.FIELD_TYPE_ID),
                Map.entry("Account.Name", SalesforceKosTerms.FIELD_TYPE_STRING),
                Map.entry("Account.Industry", SalesforceKosTerms.FIELD_TYPE_PICKLIST),
                Map.entry("Account.Phone", SalesforceKosTerms.FIELD_TYPE_PHONE),
                Map.entry("Account.OwnerId", SalesforceKosTerms.FIELD_TYPE_REFERENCE),
                Map.entry("User.Email", SalesforceKosTerms.FIELD_TYPE_EMAIL),
                Map.entry("User.IsActive", SalesforceKosTerms.FIELD_TYPE_BOOLEAN),
                Map.entry("User.LastLoginDate", SalesforceKosTerms.FIELD_TYPE_DATETIME),
                Map.entry("Invoice__c.Amount__c", SalesforceKosTerms.FIELD_TYPE_CURRENCY),
                Map.entry("Invoice__c.Due_Date__c", SalesforceKosTerms.FIELD_TYPE_DATE),
                Map.entry("Campaign.NumberSent", SalesforceKosTerms.FIELD_TYPE_DOUBLE));
        expected.forEach((name, type) -> {
            // Each key splits at its single dot into object and field API names, since the __c
            // suffixes contain no dot.
            String[] objectAndField = name.split("\\.");
            assertEquals(type, field(demo, objectAndField[0], objectAndField[1]).getPropertyResourceValue(SalesforceKosTerms.hasFieldType), name);
        });
    }

    @Test
    void queriesFieldDefinitionsInBatchesOfTheIncludedAndRelatedObjects(@TempDir Path dir) throws Exception {
        // The request log is static and shared, so it is cleared to count only this run's
        // requests.
        SalesforceStub.REQUEST_LOG.clear();
        // Harvesting starts from Invoice__c, adds objects one reference away, and queries field
        // definitions one object per batch.
        Model model = run(dir, "--include-object", "Invoice__c", "--related-object-depth", "1", "--query-batch-size", "1");

        // User is two references away from Invoice__c and Campaign is not included
        assertEquals(Set.of("Invoice", "Account"), objectTitles(model));
        // Two FieldDefinition queries, one per object, each with exactly two quote marks, that is
        // one quoted object name per batch of size 1.
        List<String> fieldQueries = SalesforceStub.REQUEST_LOG.stream().filter(r -> r.contains("from FieldDefinition")).toList();
        assertEquals(2, fieldQueries.size());
        fieldQueries.forEach(q -> assertEquals(2, q.chars().filter(c -> c == '\'').count(), q));
        // rows from the second page of a batch's results are kept
        assertEquals(SalesforceKosTerms.COMPLIANCE_GROUP_PII, field(model, "Account", "Phone").getPropertyResourceValue(SalesforceKosTerms.hasComplianceGroup));
    }

    @Test
    void retriesARequestThatFailedWithAServerError(@TempDir Path dir) throws Exception {
        SalesforceStub.REQUEST_LOG.clear();
        // The stub fails the next two requests with a server error; --api-retry-delay 0 in execute
        // keeps the retries from waiting.
        SalesforceStub.failNextRequests(2);
        Model model = run(dir);

        // The sobjects listing is requested three times: two failures, then one success.
        assertEquals(3, SalesforceStub.REQUEST_LOG.stream().filter("GET /services/data/v61.0/sobjects/"::equals).count());
        // After retrying, the catalog lists the same objects as the default harvest.
        assertEquals(objectTitles(demo), objectTitles(model));
    }

    @Test
    void dryRunAuthenticatesAndAWrongPasswordEndsTheRun(@TempDir Path dir) {
        // A dry run still authenticates: the right password gives 0, a wrong one a non-zero code,
        // and neither writes the catalog file.
        assertEquals(0, execute(dir, "demo-password", "--dry-run"));
        assertNotEquals(0, execute(dir, "wrong-password"));
        assertFalse(dir.resolve("Salesforce.demo.dwec.ttl").toFile().exists());
    }

    /**
     * Asserts a successful exit before loading, so a failed run stops the test here instead of at
     * a missing file.
     */
    private static Model run(Path dir, String... extraArgs) {
        assertEquals(0, execute(dir, "demo-password", extraArgs));
        return RDFDataMgr.loadModel(dir.resolve("Salesforce.demo.dwec.ttl").toString());
    }

    /**
     * Returns the exit code without asserting it, for tests that expect failure; extra arguments
     * are appended after the fixed options.
     */
    private static int execute(Path dir, String password, String... extraArgs) {
        List<String> args = new ArrayList<>(List.of("catalog-salesforce", "-n", "demo", "-o", dir.toString(),
                "--client-id", "demo-client", "--client-secret", "demo-secret", "--username", "admin@demo.example",
                "--password", password, "--security-token", "DEMOTOKEN", "--host", "localhost:" + server.getAddress().getPort(),
                "--api-retry-delay", "0"));
        args.addAll(List.of(extraArgs));
        return DwccKosCli.execute(args.toArray(String[]::new));
    }

    /**
     * Objects without a title are skipped, and titles come back as a set, so order and repeats do
     * not matter.
     */
    private static Set<String> objectTitles(Model model) {
        return model.listSubjectsWithProperty(RDF.type, SalesforceKosTerms.SalesforceObject).filterKeep(o -> o.hasProperty(KosTerms.title))
                .mapWith(o -> o.getProperty(KosTerms.title).getString()).toSet();
    }

    /**
     * Returns the first subject with that localId that also has the given type; next() throws if
     * there is none.
     */
    private static Resource withLocalId(Model model, Resource type, String localId) {
        return model.listSubjectsWithProperty(KosTerms.localId, localId).filterKeep(r -> r.hasProperty(RDF.type, type)).next();
    }

    /**
     * Finds the object by API name, then its field by localId among the hasField values.
     */
    private static Resource field(Model model, String objectName, String fieldName) {
        return withLocalId(model, SalesforceKosTerms.SalesforceObject, objectName).listProperties(SalesforceKosTerms.hasField)
                .mapWith(s -> s.getResource()).filterKeep(f -> f.hasProperty(KosTerms.localId, fieldName)).next();
    }
}
