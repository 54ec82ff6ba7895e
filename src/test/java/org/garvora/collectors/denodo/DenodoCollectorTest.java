/*
 * Tests Denodo cataloging. A CLI run checks which databases, tables and views are emitted, how
 * columns link through selectsDataFrom inside Denodo, and how base-view columns link through
 * wasDerivedFrom to columns of the wrapped source databases. A second test calls the VQL parsing
 * helpers directly.
 */
package org.garvora.collectors.denodo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.vocabulary.RDF;
import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.DatabaseAsset;
import org.garvora.collectors.jdbc.DefaultJdbcIriMintFactory;
import org.garvora.external_ontologies.PROV;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import world.data.catalog.cli.kos.DwccKosCli;

/** Runs catalog-denodo against the Denodo stand-in (stubs.denodo, data in stubs/denodo/server.sql). */
class DenodoCollectorTest {

    /**
     * The same IRI base is given to the CLI through -b and to the mint below, so that coined
     * column IRIs can equal the emitted ones.
     */
    static final String BASE = "https://demo.example/";

    /**
     * JUnit injects a fresh directory for each test into this field.
     */
    @TempDir
    Path out;

    /**
     * Gathers the localId of every resource of a type into a set, and a resource without a localId
     * makes getProperty return null and the mapping throw.
     */
    static Set<String> localIds(Model catalog, Resource type) {
        return catalog.listResourcesWithProperty(RDF.type, type).mapWith(r -> r.getProperty(KosTerms.localId).getString()).toSet();
    }

    /**
     * next() throws NoSuchElementException when nothing matches, so a missing resource fails the
     * test there, and with several matches it returns the first one found.
     */
    static Resource one(Model catalog, Resource type, String localId) {
        return catalog.listResourcesWithProperty(RDF.type, type).filterKeep(r -> r.hasLiteral(KosTerms.localId, localId)).next();
    }

    /**
     * Searches the table's hasColumn objects for the one whose localId equals name, and it fails
     * the same way as one when there is none.
     */
    static Resource column(Resource table, String name) {
        return table.listProperties(KosTerms.hasColumn).mapWith(s -> s.getResource())
                .filterKeep(r -> r.hasLiteral(KosTerms.localId, name)).next();
    }

    @Test
    void catalogsVirtualDatabasesViewsAndLineage() {
        assertEquals(0, DwccKosCli.execute("catalog-denodo", "-n", "demo", "-o", out.toString(), "-b", BASE,
                "-s", "localhost", "-u", "admin", "-P", "admin"));
        Model catalog = RDFDataMgr.loadModel(out.resolve("Denodo.demo.dwec.ttl").toString());

        // Set equality requires exactly these ids, with nothing extra and nothing missing.
        assertEquals(Set.of("sales", "hr"), localIds(catalog, KosTerms.Database));
        assertEquals(Set.of("customer", "orders", "employee"), localIds(catalog, KosTerms.DatabaseTable));
        assertEquals(Set.of("customer_orders", "rep_sales"), localIds(catalog, KosTerms.DatabaseView));
        Resource customer = one(catalog, KosTerms.DatabaseTable, "customer");
        Resource orders = one(catalog, KosTerms.DatabaseTable, "orders");
        Resource customerOrders = one(catalog, KosTerms.DatabaseView, "customer_orders");

        // derived view: parsed from its VQL, also from a base view of the other database (hr.employee)
        assertTrue(column(customerOrders, "customer_name").hasProperty(KosTerms.selectsDataFrom, column(customer, "name")));
        // employee lives in the hr database, so this link shows selectsDataFrom reaching across
        // virtual databases.
        assertTrue(column(customerOrders, "sales_rep").hasProperty(KosTerms.selectsDataFrom,
                column(one(catalog, KosTerms.DatabaseTable, "employee"), "name")));
        // interface view hr.rep_sales, implemented by sales.customer_orders
        assertTrue(column(one(catalog, KosTerms.DatabaseView, "rep_sales"), "amount").hasProperty(KosTerms.selectsDataFrom,
                column(customerOrders, "amount")));

        // base views: to the source database of the JDBC wrapper, catalog name from its URI or from CATALOGNAME
        var mint = new DefaultJdbcIriMintFactory().createMint(ModelFactory.createDefaultModel(), BASE);
        // This location and id must equal what the collector derives from the postgres wrapper, or
        // the coined IRI below will not match the emitted one.
        var warehouse = DatabaseAsset.builder().context("default").location("warehouse.example.com:5432").id("warehouse").name("warehouse").build();
        // The id HumanResources comes from CATALOGNAME, not from databaseName=hr in the URI.
        var humanResources = DatabaseAsset.builder().context("default").location("hr-db.example.com:1433").id("HumanResources")
                .name("HumanResources").build();
        // orders.id must point to source column order_id in schema crm, table orders, with an IRI
        // identical to the one the mint coins.
        assertTrue(column(orders, "id").hasProperty(PROV.wasDerivedFrom, mint.coinColumnUri(warehouse, "crm", "orders", "order_id")));
        // employee.name maps to dbo.Employees.FullName in the HumanResources database on the SQL
        // Server host.
        assertTrue(column(one(catalog, KosTerms.DatabaseTable, "employee"), "name").hasProperty(PROV.wasDerivedFrom,
                mint.coinColumnUri(humanResources, "dbo", "Employees", "FullName")));
    }

    @Test
    void readsWrapperNameLocationAndCatalogNameFromVql() {
        // The parsers need no connection, so a freshly constructed collector is enough to call
        // them.
        DenodoCollector collector = new DenodoCollector();
        // The name is taken from the WRAPPER (jdbc ...) clause, and a statement without that
        // clause gives null.
        assertEquals("bv_orders", collector.parseJdbcWrapperName("FOLDER = '/base views' WRAPPER (jdbc bv_orders) PRIMARY KEY ( 'id' )"));
        assertNull(collector.parseJdbcWrapperName("CREATE OR REPLACE VIEW v AS SELECT 1"));

        String postgres = "DATABASEURI = 'jdbc:postgresql://warehouse.example.com:5432/warehouse' USERNAME = 'u'";
        String sqlServer = "DATABASEURI = 'jdbc:sqlserver://hr-db.example.com:1433;databaseName=hr' CATALOGNAME='HumanResources'";
        // The location is host:port taken from the URI, and it comes out the same for the postgres
        // slash form and the sqlserver semicolon form.
        assertEquals("warehouse.example.com:5432", collector.parseLocation(postgres));
        assertEquals("hr-db.example.com:1433", collector.parseLocation(sqlServer));
        // the database part of the URI, unless the wrapper names a CATALOGNAME
        assertEquals("warehouse", collector.parseCatalogName(postgres));
        // For postgres this gives the path segment warehouse, while for sqlserver
        // CATALOGNAME='HumanResources' wins over databaseName=hr.
        assertEquals("HumanResources", collector.parseCatalogName(sqlServer));
        // the URI is only found with spaces around '='
        assertNull(collector.parseLocation("DATABASEURI='jdbc:postgresql://h:5432/db'"));
    }
}
