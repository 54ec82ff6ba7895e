/*
 * Builds a small schema in an in-memory Derby database once per class, runs DerbyCollector over it
 * and checks the RDF catalog it produces. collect() must finish before any test because it fills
 * the shared static catalog that one and column query. Tables, a joined view and a view in a
 * second schema are created before collection so the collector sees all of them. The test then
 * walks from tables to columns and follows lineage properties from view columns back to base-table
 * columns.
 */
package org.garvora.collectors.jdbc.derby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.Statement;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;
import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollector;
import org.garvora.collectors.jdbc.JdbcConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the Derby collector on an in-memory database made in this JVM. */
class DerbyCollectorTest {

    static Model catalog;

    @BeforeAll
    static void collect() throws Exception {
        // create=true makes the database exist only in memory for this JVM; its name kosderby must
        // match the entry in the collector's database list.
        try (Connection c = DriverManager.getConnection("jdbc:derby:memory:kosderby;create=true");
                Statement s = c.createStatement()) {
            s.execute("create table CUSTOMER (ID integer primary key, NAME varchar(40))");
            s.execute("create table ORDERS (ID integer primary key, CUSTOMER_ID integer references CUSTOMER(ID), AMOUNT decimal(10,2))");
            // The view mixes a plain column (NAME), a computed one (AMOUNT * 2) and a WHERE on
            // AMOUNT, giving one case each for selectsDataFrom, calculatesValueFrom and
            // hasRowsFilteredBy.
            s.execute("create view CUSTOMER_ORDERS as select c.NAME, o.AMOUNT * 2 as DOUBLED from CUSTOMER c join ORDERS o on c.ID = o.CUSTOMER_ID where o.AMOUNT > 0");
            // made while APP is the current schema, so its compilation schema is not its own
            s.execute("create schema SALES");
            s.execute("create view SALES.BIG_ORDERS as select ID, AMOUNT from APP.ORDERS where AMOUNT > 100");
        }
        DerbyCollector collector = new DerbyCollector();
        // Both schemas must be listed: the unqualified tables and CUSTOMER_ORDERS land in APP, and
        // BIG_ORDERS is in SALES.
        collector.collect(JdbcConfig.builder().catalogName("demo").iriBase("https://example.org/")
                .database(List.of("kosderby")).schema(List.of("APP", "SALES")).build());
        catalog = collector.getCatalogModel();
    }

    /**
     * Returns the single resource of the given type with that localId, failing with type and id in
     * the message when there are none or several, so a duplicated node is caught too.
     */
    static Resource one(Resource type, String localId) {
        List<Resource> found = catalog.listResourcesWithProperty(RDF.type, type)
                .filterKeep(r -> r.hasLiteral(KosTerms.localId, localId)).toList();
        assertEquals(1, found.size(), type.getLocalName() + " " + localId);
        return found.get(0);
    }

    /**
     * Follows hasColumn from a table or view and picks the column by localId; next() throws when
     * nothing matches, which fails the test.
     */
    static Resource column(Resource table, String name) {
        return catalog.listObjectsOfProperty(table, KosTerms.hasColumn).mapWith(n -> n.asResource())
                .filterKeep(r -> r.hasLiteral(KosTerms.localId, name)).next();
    }

    @Test
    void catalogsTablesColumnsKeysAndViewLineage() {
        Resource customer = one(KosTerms.DatabaseTable, "CUSTOMER");
        Resource orders = one(KosTerms.DatabaseTable, "ORDERS");
        Resource view = one(KosTerms.DatabaseView, "CUSTOMER_ORDERS");
        one(KosTerms.DatabaseSchema, "APP");
        assertTrue(catalog.contains(null, RDF.type, KosTerms.Database));

        Resource name = column(customer, "NAME");
        assertEquals(AbstractJdbcCollector.JDBC_TYPE_MAP.get(JDBCType.VARCHAR),
                name.getPropertyResourceValue(KosTerms.hasJdbcType));
        assertTrue(customer.hasProperty(KosTerms.hasPrimaryKey));
        assertTrue(orders.hasProperty(KosTerms.hasForeignKey));

        // the view over the join: one plain column, one expression column, and the filter
        assertTrue(column(view, "NAME").hasProperty(KosTerms.selectsDataFrom, name));
        Resource doubled = column(view, "DOUBLED");
        assertTrue(doubled.hasProperty(KosTerms.calculatesValueFrom, column(orders, "AMOUNT")));
        assertTrue(doubled.hasProperty(RDF.type, KosTerms.ExpressionColumn));
        assertTrue(view.hasProperty(KosTerms.hasRowsFilteredBy, column(orders, "AMOUNT")));
        // The SALES view must still trace AMOUNT to the column of APP.ORDERS, the case its
        // creation above sets up.
        assertTrue(column(one(KosTerms.DatabaseView, "BIG_ORDERS"), "AMOUNT").hasProperty(KosTerms.selectsDataFrom, column(orders, "AMOUNT")));
    }
}
