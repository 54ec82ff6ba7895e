/*
 * Runs the CLI as a user would, against local MariaDB, reached through the MySQL driver, and local
 * PostgreSQL. The databases are built once before all tests and dropped after them. Each test
 * writes into its own temporary directory and checks the Turtle it reads back with ask. One test
 * covers post-processing of the Redshift catalog with a CONSTRUCT query. Another uploads to the
 * catalog API stub and checks both a successful upload and failed ones.
 */
package world.data.catalog.cli.kos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.riot.RDFDataMgr;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.catalogapi.CatalogApiStub;
import world.data.catalog.api.CatalogApi;

/** The program run as a user runs it, against MariaDB and PostgreSQL on this machine. */
class DwccKosCliTest {

    static final String MARIADB = "jdbc:mysql://127.0.0.1:3306/";
    static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/";
    /**
     * Prepended to every pattern passed to ask.
     */
    static final String PREFIXES = "prefix kos: <https://open-kos.org/schema/> prefix prov: <http://www.w3.org/ns/prov#> "
            + "prefix dwec: <https://open-kos.org/schema/dwec/> ";

    @TempDir
    Path out;

    @BeforeAll
    static void makeDatabases() throws Exception {
        // Each database is dropped if it exists before it is created, so leftovers from an aborted
        // earlier run do not make creation fail.
        try (Connection c = DriverManager.getConnection(MARIADB, "root", ""); Statement s = c.createStatement()) {
            for (String db : new String[] {"kos_shop", "kos_hr"}) {
                s.execute("drop database if exists " + db);
                s.execute("create database " + db);
            }
            // kos_shop gets two tables joined by a foreign key, a view over both and a procedure;
            // kos_hr gets one table. The tests below look for each of these kinds.
            s.execute("create table kos_shop.customer (id int primary key, name varchar(40))");
            s.execute("create table kos_shop.orders (id int primary key, customer_id int, amount decimal(10,2),"
                    + " foreign key (customer_id) references kos_shop.customer(id))");
            s.execute("create view kos_shop.customer_orders as select c.name, o.amount from kos_shop.customer c"
                    + " join kos_shop.orders o on c.id = o.customer_id");
            // The procedure body is a single statement, so no delimiter change is needed to send
            // it through JDBC.
            s.execute("create procedure kos_shop.add_customer(in n varchar(40)) insert into kos_shop.customer(name) values (n)");
            s.execute("create table kos_hr.employee (id int primary key, name varchar(40))");
        }
        // The connection goes to the postgres database because kos_rs does not exist yet. JDBC's
        // default autocommit lets CREATE DATABASE run outside a transaction block.
        try (Connection c = DriverManager.getConnection(POSTGRES + "postgres", "postgres", ""); Statement s = c.createStatement()) {
            s.execute("drop database if exists kos_rs");
            s.execute("create database kos_rs");
        }
        try (Connection c = DriverManager.getConnection(POSTGRES + "kos_rs", "postgres", ""); Statement s = c.createStatement()) {
            // The whole script is sent in one execute call. It is decoded with the platform
            // default charset.
            s.execute(new String(DwccKosCliTest.class.getResourceAsStream("/stubs/redshift/demo.sql").readAllBytes()));
        }
    }

    @AfterAll
    static void dropDatabases() throws Exception {
        try (Connection c = DriverManager.getConnection(MARIADB, "root", ""); Statement s = c.createStatement()) {
            s.execute("drop database kos_shop");
            s.execute("drop database kos_hr");
        }
        try (Connection c = DriverManager.getConnection(POSTGRES + "postgres", "postgres", ""); Statement s = c.createStatement()) {
            // WITH (FORCE) drops the database even when sessions from the tests are still
            // connected.
            s.execute("drop database kos_rs with (force)");
        }
    }

    static boolean ask(Model model, String where) {
        // The query execution is closed after the answer is read.
        try (var exec = QueryExecutionFactory.create(PREFIXES + "ask { " + where + " }", model)) {
            return exec.execAsk();
        }
    }

    String[] mysql(String... more) {
        // The two -d options select both databases. Options passed by the caller are appended
        // after these fixed ones.
        String[] base = {"catalog-mysql", "-s", "127.0.0.1", "-u", "root", "-d", "kos_shop", "-d", "kos_hr", "-n", "demo", "-o", out.toString()};
        String[] args = new String[base.length + more.length];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(more, 0, args, base.length, more.length);
        return args;
    }

    @Test
    void catalogsMySql() {
        assertEquals(0, DwccKosCli.execute(mysql()));
        Model catalog = RDFDataMgr.loadModel(out.resolve("MySQL.demo.dwec.ttl").toString());
        // The file must hold a curation record with a start time alongside the harvested
        // resources.
        assertTrue(ask(catalog, "?c a dwec:CatalogCuration ; prov:startedAtTime ?t"));
        assertTrue(ask(catalog, "?d a kos:Database ; kos:hasDatabaseConnectionInfo [ kos:databaseName 'kos_hr' ]"));
        assertTrue(ask(catalog, "?t a kos:DatabaseTable ; kos:localId 'orders' ; kos:hasForeignKey ?fk ;"
                + " kos:hasColumn [ kos:localId 'amount' ; kos:columnTypeName 'DECIMAL' ; kos:hasJdbcType ?j ]"));
        assertTrue(ask(catalog, "?p a kos:DatabaseStoredProcedure ; kos:title 'add_customer'"));
        // MySqlCollector keeps the base's "no lineage from views": the view is catalogued with its columns
        assertTrue(ask(catalog, "?v a kos:DatabaseView ; kos:localId 'customer_orders' ; kos:hasColumn [ kos:localId 'name' ]"));

        // with no --database, each database found is harvested under its own name, also when --database-id is given
        assertEquals(0, DwccKosCli.execute("catalog-mysql", "-s", "127.0.0.1", "-u", "root", "-D", "shop",
                "--exclude-database", "(?!kos_).*", "-n", "demo", "-o", out.toString()));
        // The second run has no --database. The regex (?!kos_).* matches any name that does not
        // start with kos_; for example "mysql" matches and is excluded, while "kos_hr" fails at
        // its first character and is kept. kos_hr must still appear under its own name even though
        // -D shop was given.
        catalog = RDFDataMgr.loadModel(out.resolve("MySQL.demo.dwec.ttl").toString());
        assertTrue(ask(catalog, "?d a kos:Database ; kos:hasDatabaseConnectionInfo [ kos:databaseName 'kos_hr' ]"));
    }

    @Test
    void dryRunAndFailuresWriteNoCatalog() {
        // A dry run exits 0 without writing the catalog file.
        assertEquals(0, DwccKosCli.execute(mysql("--dry-run")));
        assertFalse(Files.exists(out.resolve("MySQL.demo.dwec.ttl")));
        // A wrong -P value and an output directory that does not exist each make the run exit
        // non-zero.
        assertNotEquals(0, DwccKosCli.execute(mysql("-P", "wrong")));
        assertNotEquals(0, DwccKosCli.execute("catalog-mysql", "-s", "127.0.0.1", "-u", "root", "-n", "demo",
                "-o", out.resolve("missing").toString()));
    }

    @Test
    void catalogsRedshiftThroughTheStandInAndPostProcesses() throws Exception {
        // The CONSTRUCT keeps only the type and localId of each view and drops all other triples.
        File query = out.resolve("views.rq").toFile();
        Files.writeString(query.toPath(), "prefix kos: <https://open-kos.org/schema/> "
                + "construct { ?v a kos:DatabaseView ; kos:localId ?n } where { ?v a kos:DatabaseView ; kos:localId ?n }");
        String[] redshift = {"catalog-redshift", "-s", "localhost", "-d", "kos_rs", "-u", "postgres", "-S", "sales", "-n", "demo", "-o", out.toString()};
        assertEquals(0, DwccKosCli.execute(redshift));
        Model catalog = RDFDataMgr.loadModel(out.resolve("Redshift.demo.dwec.ttl").toString());
        // The view's columns must carry selectsDataFrom links, so view lineage is resolved for
        // Redshift.
        assertTrue(ask(catalog, "?v a kos:DatabaseView ; kos:hasColumn [ kos:selectsDataFrom ?src ]"));
        assertTrue(ask(catalog, "?p a kos:DatabaseStoredProcedure"));

        // The same command is run again with -z and the query file appended.
        String[] postProcessed = java.util.Arrays.copyOf(redshift, redshift.length + 2);
        postProcessed[redshift.length] = "-z";
        postProcessed[redshift.length + 1] = query.toString();
        assertEquals(0, DwccKosCli.execute(postProcessed));
        catalog = RDFDataMgr.loadModel(out.resolve("Redshift.demo.dwec.ttl").toString());
        assertTrue(ask(catalog, "?v a kos:DatabaseView"));
        // Tables are gone after post-processing, which shows the catalog written is the query's
        // result and not the full harvest.
        assertFalse(ask(catalog, "?t a kos:DatabaseTable"));
    }

    @Test
    void uploadsTheCatalogAndReportsAFailedUpload() throws Exception {
        // The API stub listens on a free port; the /v0 path is added to its base URL.
        HttpServer api = CatalogApiStub.start(0);
        String host = "http://localhost:" + api.getAddress().getPort() + "/v0";
        try {
            assertEquals(0, DwccKosCli.execute(mysql("--upload", "--api-host", host, "--api-token", "T", "--upload-location", "acct/ds")));
            CatalogApi catalogApi = new CatalogApi(host, "T");
            // The uploaded file is read back through the API client, to check it arrived under the
            // account and dataset named by --upload-location.
            Model uploaded = catalogApi.getCatalogFile("acct", "ds", "MySQL.demo.dwec.ttl");
            assertNotNull(uploaded);
            assertTrue(ask(uploaded, "?t a kos:DatabaseTable ; kos:localId 'employee'"));
            // An upload to a dataset the stub does not have makes the run fail.
            assertNotEquals(0, DwccKosCli.execute(mysql("--upload", "--api-host", host, "--api-token", "T", "--upload-location", "acct/nosuch")));
        } finally {
            api.stop(0);
        }
        // With the stub stopped, an upload to the same location as before fails.
        assertNotEquals(0, DwccKosCli.execute(mysql("--upload", "--api-host", host, "--api-token", "T", "--upload-location", "acct/ds")));
    }
}
