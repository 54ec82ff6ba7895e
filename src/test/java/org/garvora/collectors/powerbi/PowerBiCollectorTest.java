/*
 * Tests the Power BI collector against the HTTP server started by PowerBiStub, whose address
 * replaces the API, login and Graph base URLs through system properties before any test; they are
 * cleared afterwards. Three tests run the catalog-powerbi and catalog-powerbi-gov commands through
 * DwccKosCli and query the written Turtle file with SPARQL ASK. The rest call the M expression
 * parser, the dataset parameter parser and the mapping-file option directly. The first end-to-end
 * test also needs a PostgreSQL server on the local machine, in which it creates and later drops a
 * schema around the run.
 */
package org.garvora.collectors.powerbi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.riot.RDFDataMgr;
import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.collectors.powerbi.api.AbstractPowerBIApi;
import org.garvora.collectors.powerbi.api.MicrosoftGraphApi;
import org.garvora.collectors.powerbi.api.PowerBIAuthenticationApi;
import org.garvora.collectors.powerbi.datasource_file.DatasourceMappingValue;
import org.garvora.collectors.powerbi.model.adminapi.DataSourceExpression;
import org.garvora.collectors.powerbi.parsing.DataSourceExpressionInfo;
import org.garvora.collectors.powerbi.parsing.PowerBIExpressionParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.powerbi.PowerBiStub;
import world.data.catalog.cli.kos.DwccKosCli;

class PowerBiCollectorTest {

    /**
     * Tenant id passed with --azure-tenantid to catalog-powerbi; the gov test signs in with a user
     * name and password instead.
     */
    private static final String TENANT = "c0ffee00-0000-4000-8000-000000000001";
    /**
     * Prepended to every query in ask so patterns can use the kos: and pbi: prefixes.
     */
    private static final String PREFIXES = """
            PREFIX kos: <https://open-kos.org/schema/>
            PREFIX pbi: <https://open-kos.org/ext/kos-powerbi/>
            """;
    /**
     * One list is used both to set and to clear the three base-URL properties, so none of them
     * outlives this class.
     */
    private static final List<String> PROPERTIES = List.of(AbstractPowerBIApi.API_URL_PROPERTY,
            PowerBIAuthenticationApi.LOGIN_URL_PROPERTY, MicrosoftGraphApi.GRAPH_URL_PROPERTY);
    /**
     * Built with a null argument and shared by every direct call to PowerBIExpressionParser.
     */
    private static final KosCollectorLogMessageHandler HANDLER = new KosCollectorLogMessageHandler(null);
    private static HttpServer server;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back from the server's
        // address and written into each URL property.
        server = PowerBiStub.start(0);
        PROPERTIES.forEach(p -> System.setProperty(p, "http://127.0.0.1:" + server.getAddress().getPort()));
    }

    @AfterAll
    static void stopStandIn() {
        PROPERTIES.forEach(System::clearProperty);
        server.stop(0);
    }

    /**
     * Fixed options are catalog name demo, the output directory and a client id every command
     * shares; command-specific options follow, and the exit code is returned.
     */
    private static int run(Path dir, String command, String... options) {
        return DwccKosCli.execute(Stream.concat(Stream.of(command, "-n", "demo", "-o", dir.toString(),
                "--azure-clientid", "demo-client"), Stream.of(options)).toArray(String[]::new));
    }

    /**
     * Wraps the pattern in ASK { } after the prefixes; shared variables and blank nodes join
     * within one pattern, so a single call can check a whole chain of connected resources.
     */
    private static boolean ask(Model model, String where) {
        return QueryExecutionFactory.create(PREFIXES + "ASK { " + where + " }", model).execAsk();
    }

    @Test
    void catalogPowerBiCatalogsTheTenantWithLineageToEachSource(@TempDir Path dir) throws Exception {
        // Maps a data source key to connection details for the local PostgreSQL server, which the
        // collector needs in order to catalog that database and link Power BI columns to it.
        Path mapping = Files.writeString(dir.resolve("mapping.yaml"), """
                datasources:
                  - datasourceKey: 127.0.0.1:5432
                    host: 127.0.0.1
                    databaseType: postgresql
                    databaseUsername: postgres
                    databasePassword: postgres
                """);
        // The schema must exist while the collector runs; it is dropped in finally even when the
        // run fails, so the next run can create it again.
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
            // Several statements go in one execute call, separated by semicolons.
            db.createStatement().execute("create schema pbi_demo; create table pbi_demo.customers(customer_id int, customer_name text);"
                    + "create table pbi_demo.orders(order_id int, customer_id int, amount numeric)");
            try {
                assertEquals(0, run(dir, "catalog-powerbi", "--azure-secret", "demo-secret", "--azure-tenantid", TENANT,
                        "--datasource-mapping-file", mapping.toString()));
            } finally {
                db.createStatement().execute("drop schema pbi_demo cascade");
            }
        }
        // The collector writes its catalog under PowerBI plus the catalog name demo given by -n.
        Model model = RDFDataMgr.loadModel(dir.resolve("PowerBI.demo.dwec.ttl").toString());
        // One pattern checks the whole graph: workspace, dataset, dataflow, report and dashboard;
        // the app grouping them; pages and tiles; tables, measures and an expression column; and
        // lineage to a database column, a CSV file's column, a dataflow column and the PostgreSQL
        // customers table, plus a dataflow depending on CRM.
        assertTrue(ask(model, """
                ?sales a pbi:PowerBIWorkspace; kos:title "Sales"; pbi:hasDataset ?ds; pbi:hasDataflow ?crm;
                       kos:hasMemberAnalyticalResource ?report, ?dashboard .
                ?app a pbi:PowerBIApp; pbi:isAssociatedWith ?sales;
                     kos:hasMemberAnalyticalResource ?report, ?dashboard, [ kos:title "Invoices" ] .
                ?report kos:title "Sales Overview"; pbi:hasReportType pbi:REPORT_TYPE_POWER_BI_REPORT; kos:usesDataFrom ?ds;
                        pbi:hasReportPage [ a pbi:PowerBIReportPage; kos:title "By Region" ] .
                ?dashboard a pbi:PowerBIDashboard; kos:hasDashboardTile [ kos:title "Revenue"; kos:isDashboardTileFor ?report ] .
                ?ds kos:title "Sales Model"; kos:hasTable ?orders, ?regions, ?customers, ?details, [ kos:title "Calendar" ] .
                ?orders kos:title "Orders"; pbi:hasMeasure [ kos:title "Total Sales" ];
                        kos:hasColumn [ kos:title "Amount"; kos:sourcedDataFrom [ a kos:DatabaseColumn; kos:localId "OrderAmount" ] ],
                                      [ kos:title "Amount With Tax"; a kos:ExpressionColumn ] .
                ?regions kos:title "Regions"; kos:hasColumn [ kos:title "Region"; kos:sourcedDataFrom ?regionColumn ] .
                [ a kos:TabularFile; kos:title "regions.csv"; kos:hasColumn ?regionColumn ] .
                ?crm kos:title "CRM"; kos:hasTable [ kos:hasColumn ?crmName ] .
                ?customers kos:title "Customers"; kos:hasColumn [ kos:title "CustomerName"; kos:sourcedDataFrom ?crmName ] .
                ?crmName kos:sourcedDataFrom [ a kos:DatabaseColumn; kos:localId "Name" ] .
                ?ds kos:hasTable [ kos:title "Customer Counts"; kos:sourcedDataFrom [ kos:hasColumn ?crmName ] ] .
                ?details kos:title "Order Details"; kos:hasColumn [ kos:title "customer_name"; kos:sourcedDataFrom ?pgName ] .
                [ a kos:DatabaseTable; kos:localId "customers"; kos:hasColumn ?pgName ] .
                [ a pbi:PowerBIDataflow; kos:title "Marketing"; pbi:isDependentOn ?crm ] .
                """));
        // ASK must be false here; the unbound ?dataset matches any value, so it fails only if the
        // tile links to no dataset at all.
        assertFalse(ask(model, "[] kos:title \"Read me\"; kos:usesDataFrom ?dataset ."), "a text tile uses no dataset");
        assertFalse(ask(model, "[] a pbi:PowerBITable; kos:title \"SqlDatabase\" ."), "a parameter table is not a table");
    }

    @Test
    void catalogPowerBiGovSignsInAsUserAndLeavesOutExpressionLineageWhenDisabled(@TempDir Path dir) {
        // Signs in with a user name and password instead of a tenant id, harvests every workspace
        // and app, and turns expression lineage off.
        assertEquals(0, run(dir, "catalog-powerbi-gov", "--azure-secret", "demo-secret", "--azure-username", "analyst@contoso.example",
                "--azure-password", "demo-password", "--all-workspaces-and-apps", "--disable-expression-lineage"));
        Model model = RDFDataMgr.loadModel(dir.resolve("PowerBI.demo.dwec.ttl").toString());
        // The table's source expression and its columns are still cataloged when lineage is off.
        assertTrue(ask(model, "[] kos:title \"Orders\"; pbi:sourceExpression ?e; kos:hasColumn [ kos:title \"Amount\" ] ."));
        // No Database or TabularFile resource may appear when lineage is off.
        assertFalse(ask(model, "{ [] a kos:Database } UNION { [] a kos:TabularFile }"));
    }

    @Test
    void dryRunWritesNothingAndWrongCredentialsFailClearly(@TempDir Path dir) {
        // A dry run with valid credentials exits 0; the final file check below covers this run
        // too.
        assertEquals(0, run(dir, "catalog-powerbi", "--azure-secret", "demo-secret", "--azure-tenantid", TENANT, "--dry-run"));
        // System.err is swapped for a buffer to read the error message and restored in finally, so
        // a failing assertion does not leave later output going to the buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            assertNotEquals(0, run(dir, "catalog-powerbi", "--azure-secret", "wrong", "--azure-tenantid", TENANT));
        } finally {
            System.setErr(err);
        }
        // The captured text doubles as the failure message so a mismatch shows what was printed.
        assertTrue(captured.toString().contains("Error authenticating to REST API at PowerBI"), captured.toString());
        // Neither the dry run nor the failed run may leave a catalog file behind.
        assertFalse(new File(dir.toFile(), "PowerBI.demo.dwec.ttl").exists());
    }

    @Test
    void mExpressionsResolveToTheirSources() {
        // Sql.Database with schema and item navigation, followed by a rename and a computed
        // column.
        DataSourceExpressionInfo sql = parse("""
                let Source = Sql.Database("srv,1433", "Sales"), T = Source{[Schema="dbo",Item="Orders"]}[Data],
                    R = Table.RenameColumns(T, {{"Amt", "Amount"}}), C = Table.AddColumn(R, "Net", each [Amount] - [Tax])
                in C""");
        // Server and database are joined with a semicolon; the comma inside srv,1433 stays part of
        // the server.
        assertEquals("srv,1433;Sales", sql.getDataSourceKey());
        assertEquals(List.of("Sql", "dbo", "Orders"), List.of(sql.getDataSourceType(), sql.getSchemaName(), sql.getTableName()));
        // Renames are traced backwards, so Amount leads to the source column Amt.
        assertEquals("Amt", sql.getOriginalColumnName("Amount"));
        // The column added by each [Amount] - [Tax] lists both referenced fields as its sources,
        // in order of appearance.
        assertEquals(List.of("Amount", "Tax"), sql.findColumn("Net").getSourceColumns());

        // For Value.NativeQuery the SQL text comes from its second argument.
        assertEquals("select 1", parse("let S = Value.NativeQuery(PostgreSQL.Database(\"h\", \"d\"), \"select 1\") in S").getSqlExpression());
        // A CSV read through File.Contents uses the file path as its key, backslashes unchanged.
        assertEquals("C:\\in\\a.csv", parse("let S = Csv.Document(File.Contents(\"C:\\in\\a.csv\")) in S").getDataSourceKey());
        // For Odbc.Query the DSN is the value after dsn= in the connection string.
        assertEquals("Sales", parse("let S = Odbc.Query(\"dsn=Sales\", \"select 1\") in S").getDsn());

        // Navigating PowerBI.Dataflows by workspaceId then dataflowId yields the key w/d,
        // workspace and dataflow joined by a slash; the entity step picks a table inside it.
        DataSourceExpressionInfo dataflow = parse("""
                let S = PowerBI.Dataflows(null), W = S{[workspaceId="w"]}[Data], D = W{[dataflowId="d"]}[Data],
                    E = D{[entity="Customers"]}[Data] in E""");
        assertEquals("w/d", dataflow.getDataSourceKey());
        // With workspace, dataflow and entity steps all present, the source counts as a complete
        // dataflow source.
        assertTrue(dataflow.isCompleteDataflowSource());

        // A nested join, then expansion of the joined column C into C.Name.
        DataSourceExpressionInfo join = parse("""
                let J = Table.NestedJoin(Orders, {"k"}, Customers, {"k"}, "C", JoinKind.LeftOuter),
                    X = Table.ExpandTableColumn(J, "C", {"Name"}, {"C.Name"}) in X""");
        // The result is flagged as a table built by a join; the left table Orders is the other
        // source token, and the expanded C.Name traces to the right table Customers.
        assertTrue(join.isNewTableFromJoin());
        assertEquals("Orders", join.getOtherSourceToken());
        assertEquals("Customers", join.findColumn("C.Name").getSourceTable());

        // A Table.Group step makes the parser report unsupported operations.
        assertTrue(parse("let S = Sales, G = Table.Group(S, {\"a\"}, {}) in G").unsupportedOperationsDetected());
    }

    @Test
    void datasetParametersComeFromParameterExpressionsOnly() {
        // Only an expression carrying meta [IsParameterQuery=true] counts as a parameter; its
        // value is the quoted literal before meta, without quotes.
        DataSourceExpression server = new DataSourceExpression();
        server.setName("Server");
        server.setExpression("\"sql01\" meta [IsParameterQuery=true, Type=\"Text\"]");
        assertEquals(Map.of("Server", "sql01"), PowerBIExpressionParser.parseDatasetParameters("ds", new DataSourceExpression[]{server}, HANDLER));
        // In a dataflow section document, shared definitions marked IsParameterQuery are collected
        // by name the same way.
        assertEquals(Map.of("Db", "Sales"), PowerBIExpressionParser.parseDataflowQueryExpression(
                "section Section1;\nshared Db = \"Sales\" meta [IsParameterQuery=true];\n", HANDLER).getParameters());
    }

    @Test
    void mappingFileValuesTakeEnvironmentVariablesOrSystemProperties(@TempDir Path dir) throws Exception {
        // The YAML placeholder is filled here from a system property of that name, which the test
        // can set, unlike an environment variable; finally clears it so no other test sees it.
        System.setProperty("PBI_TEST_DB_PASSWORD", "s3cret");
        try {
            DatasourceConfigFileOptionMixin mixin = new DatasourceConfigFileOptionMixin();
            mixin.setDatasourceFile(Files.writeString(dir.resolve("m.yaml"),
                    "datasources:\n  - name: dsn1\n    host: db1\n    databasePassword: ${PBI_TEST_DB_PASSWORD}\n").toFile());
            assertEquals("s3cret", mixin.getDatasources().get(0).getDatabasePassword());
            // The File argument here is YAML text rather than a path, and getDatasources still
            // reads it, so inline mapping content is accepted as well as a file.
            mixin.setDatasourceFile(new File("datasources: [{name: sf, snowflakePrivateKeyFile: /keys/k.p8}]"));
            DatasourceMappingValue inline = mixin.getDatasources().get(0);
            assertEquals("/keys/k.p8", inline.getSnowflakePrivateKeyFile());
        } finally {
            System.clearProperty("PBI_TEST_DB_PASSWORD");
        }
    }

    private static DataSourceExpressionInfo parse(String expression) {
        return PowerBIExpressionParser.parseSourceExpression(expression, HANDLER);
    }
}
