/*
 * Exercises the catalog-snowflake command end to end. Before each test the stubs.snowflake.dir
 * property is pointed at a new temporary account directory, and one connection to the host is
 * opened and closed. Each run goes through the CLI with fixed connection options into a temporary
 * output directory. The Turtle catalog it writes is loaded back with Jena. Static helpers pick
 * resources by RDF type and kos localId, so the tests can check databases, schemas, tables,
 * view-column lineage and how incremental collection rewrites the file.
 */
package org.garvora.collectors.snowflake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.vocabulary.RDF;
import org.garvora.KosTerms;
import org.garvora.util.RdfUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import world.data.catalog.cli.kos.DwccKosCli;
import world.data.dwec.DWEC;

/** Runs catalog-snowflake against the Snowflake stand-in (stubs.snowflake), with a fresh account per test. */
class SnowflakeCollectorTest {

    /**
     * The same host goes into the CLI's -s option and into the JDBC URLs the tests open
     * themselves. A table created directly in SQL is therefore in the account the collector reads.
     */
    static final String HOST = "acme.snowflakecomputing.com";

    /**
     * JUnit gives each test its own empty directory, so no account state carries over from one
     * test to the next.
     */
    @TempDir
    Path account;
    @TempDir
    Path out;

    @BeforeEach
    void loadAccount() throws Exception {
        // The property is set before the connection below is made, so that connection sees this
        // test's directory and not one left by an earlier test.
        System.setProperty("stubs.snowflake.dir", account.toString());
        DriverManager.getConnection("jdbc:snowflake://" + HOST + "/").close();
    }

    /**
     * Fixed options come first and the caller's options are appended after them, so a test only
     * adds flags such as --incremental-collection. The result is the CLI exit code, where 0 means
     * success.
     */
    int run(String... options) {
        return DwccKosCli.execute(Stream.concat(Stream.of("catalog-snowflake", "-n", "demo", "-o", out.toString(),
                "-s", HOST, "-u", "CATALOGER", "-A"), Stream.of(options)).toArray(String[]::new));
    }

    Path file() {
        // The name is built from the collector label and the catalog name given by -n demo.
        return out.resolve("Snowflake.demo.dwec.ttl");
    }

    /**
     * Jena's getProperty returns null when a resource has no kos:localId, so every resource of the
     * given type must carry one or this throws. Collecting into a Set drops repeated ids.
     */
    static Set<String> localIds(Model catalog, Resource type) {
        return catalog.listResourcesWithProperty(RDF.type, type).mapWith(r -> r.getProperty(KosTerms.localId).getString())
                .toSet();
    }

    /**
     * next() throws when nothing matches, so a missing resource fails the test right here. When
     * several resources match, the first one the iterator yields is returned.
     */
    static Resource one(Model catalog, Resource type, String localId) {
        return catalog.listResourcesWithProperty(RDF.type, type).filterKeep(r -> r.hasLiteral(KosTerms.localId, localId)).next();
    }

    /**
     * Only the columns linked from this table or view through kos:hasColumn are searched, so
     * columns with the same name elsewhere are never picked up.
     */
    static Resource column(Resource table, String name) {
        return table.listProperties(KosTerms.hasColumn).mapWith(s -> s.getResource())
                .filterKeep(r -> r.hasLiteral(KosTerms.localId, name)).next();
    }

    @Test
    void catalogsDatabasesSchemasTablesAndViewLineage() {
        assertEquals(0, run());
        Model catalog = RDFDataMgr.loadModel(file().toString());

        // Database and table sets must match exactly. Schemas use containsAll, which lets the
        // catalog hold further schemas beyond CRM, ORDERS and PEOPLE. CUSTOMER_ORDERS is left out
        // of the table set because it is typed DatabaseView.
        assertEquals(Set.of("SALES", "HR"), localIds(catalog, KosTerms.Database));
        assertTrue(localIds(catalog, KosTerms.DatabaseSchema).containsAll(Set.of("CRM", "ORDERS", "PEOPLE")));
        assertEquals(Set.of("CUSTOMER", "ORDERS", "DEPARTMENT", "EMPLOYEE"), localIds(catalog, KosTerms.DatabaseTable));
        Resource customer = one(catalog, KosTerms.DatabaseTable, "CUSTOMER");
        Resource view = one(catalog, KosTerms.DatabaseView, "CUSTOMER_ORDERS");
        // The view's NAME column must point through selectsDataFrom at the NAME column of the
        // CUSTOMER table itself, so the lineage is resolved down to a column of a specific table.
        assertTrue(column(view, "NAME").hasProperty(KosTerms.selectsDataFrom, column(customer, "NAME")));
        assertTrue(column(view, "AMOUNT").hasProperty(KosTerms.selectsDataFrom,
                column(one(catalog, KosTerms.DatabaseTable, "ORDERS"), "AMOUNT")));
    }

    @Test
    void incrementalCollectionReplacesOnlyTheAlteredSchemas() throws Exception {
        // With no catalog file yet, an incremental run fails and writes nothing, so a full run has
        // to come first.
        assertNotEquals(0, run("--incremental-collection"));
        assertFalse(Files.exists(file()));
        assertEquals(0, run());

        // Marks in the catalog file show which schemas the incremental run replaced and which it kept.
        Model catalog = RDFDataMgr.loadModel(file().toString());
        // Both tables get a description the collector never writes. After the incremental run, a
        // mark that is gone shows that table was rewritten, and a mark that remains shows it was
        // kept.
        one(catalog, KosTerms.DatabaseTable, "CUSTOMER").addProperty(KosTerms.description, "mark");
        one(catalog, KosTerms.DatabaseTable, "ORDERS").addProperty(KosTerms.description, "mark");
        // The marked graph is written back so that the incremental run starts from this file.
        RdfUtil.write(file().toFile(), catalog.getGraph());
        // ?db=SALES selects the database, so CRM.NOTE is created in SALES.CRM, the schema that
        // holds CUSTOMER.
        try (Connection c = DriverManager.getConnection("jdbc:snowflake://" + HOST + "/?db=SALES"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE CRM.NOTE (ID INTEGER, TEXT VARCHAR(200))");
        }

        assertEquals(0, run("--incremental-collection"));
        catalog = RDFDataMgr.loadModel(file().toString());
        // EMPLOYEE comes from HR, which was not altered; its presence shows untouched databases
        // survive the run.
        assertTrue(localIds(catalog, KosTerms.DatabaseTable).containsAll(Set.of("NOTE", "CUSTOMER", "EMPLOYEE")));
        assertFalse(one(catalog, KosTerms.DatabaseTable, "CUSTOMER").hasProperty(KosTerms.description, "mark"));
        // ORDERS keeps its mark, so its schema must be one the new table did not touch.
        assertTrue(one(catalog, KosTerms.DatabaseTable, "ORDERS").hasProperty(KosTerms.description, "mark"));
        // Exactly one curation record must remain, so an incremental run replaces the record
        // rather than adding a second one.
        assertEquals(1, catalog.listResourcesWithProperty(RDF.type, DWEC.CatalogCuration).toList().size());

        // nothing altered since: the file stays as it is; another agent's configuration does not fit it
        byte[] written = Files.readAllBytes(file());
        assertEquals(0, run("--incremental-collection"));
        // A different --agent makes the run fail. The byte comparison below shows that neither
        // this run nor the unchanged run before it altered the file.
        assertNotEquals(0, run("--incremental-collection", "--agent", "other-org"));
        assertArrayEquals(written, Files.readAllBytes(file()));
    }
}
