/*
 * Tests the two JdbcCatalogUtil entry points on small catalogs written in Turtle. The first test
 * parses a current and an incremental catalog, then merges their graphs for the schemas D.S1, E.S3
 * and a D.GONE that neither graph holds. It then checks which tables, records, keys, cross-schema
 * links and curation remain. The second test builds a catalog of two Snowflake databases with
 * minted IRIs and checks which SnowflakeConfig variations are judged compatible with it for
 * interleaving.
 */
package world.data.catalog.collector.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.List;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;
import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.DatabaseAsset;
import org.garvora.collectors.jdbc.DefaultJdbcIriMintFactory;
import org.garvora.collectors.snowflake.QualifiedSchemaName;
import org.garvora.collectors.snowflake.SnowflakeConfig;
import org.junit.jupiter.api.Test;

import world.data.catalog.model.PROV;
import world.data.dwec.DWEC;

class JdbcCatalogUtilTest {

    static final String PREFIXES = """
            @prefix kos: <https://open-kos.org/schema/> .
            @prefix dwec: <https://open-kos.org/schema/dwec/> .
            @prefix prov: <http://www.w3.org/ns/prov#> .
            @prefix dct: <http://purl.org/dc/terms/> .
            @prefix xsd: <http://www.w3.org/2001/XMLSchema#> .
            @prefix : <https://example.org/> .
            """;

    /**
     * Each call parses into a fresh default model. A prefix used by a fragment but missing from
     * PREFIXES makes the Turtle read fail.
     */
    static Model turtle(String text) {
        return ModelFactory.createDefaultModel().read(new StringReader(PREFIXES + text), null, "TTL");
    }

    /**
     * The resource lives in a throwaway model, but contains() matches by IRI, so it finds the same
     * node in the merged result.
     */
    static Resource iri(String name) {
        return ModelFactory.createDefaultModel().createResource("https://example.org/" + name);
    }

    @Test
    void replacesTheContentOfTheGivenSchemasOnly() {
        // Current state: D has schemas S1 and S2. S1's table t1 has a column that is a primary-key
        // member, and S2's column t2c selects from t1c, so S2 refers into S1. There are records
        // for s1, t1 and s2.
        Model current = turtle("""
                :cat a kos:Catalog ; kos:hasCatalogRecord :r-s1, :r-t1, :r-s2 .
                [] a dwec:CatalogCuration ; prov:startedAtTime "2024-01-01T00:00:00Z"^^xsd:dateTime .
                :db a kos:Database ; kos:localId "D" ; kos:hasDatabaseConnectionInfo [ kos:databaseName "D" ] ; kos:hasSchema :s1, :s2 .
                :s1 a kos:DatabaseSchema ; kos:localId "S1" ; dct:isPartOf :db ; kos:hasTable :t1 .
                :t1 a kos:DatabaseTable ; kos:hasColumn :t1c ; kos:hasPrimaryKey [ kos:hasKeyColumns [ kos:hasMemberColumn :t1c ] ] .
                :s2 a kos:DatabaseSchema ; kos:localId "S2" ; dct:isPartOf :db ; kos:hasTable :t2 .
                :t2 a kos:DatabaseTable ; kos:hasColumn :t2c .
                :t2c kos:selectsDataFrom :t1c .
                :r-s1 kos:catalogsResource :s1 . :r-t1 kos:catalogsResource :t1 . :r-s2 kos:catalogsResource :s2 .
                """);
        // Incremental run: S1 now holds t3 instead of t1, and S2 holds t4. A new database E has S3
        // and S4, and there is a later curation start. Only e, s3 and t3 get new records, beside
        // those of s1 and s2.
        Model incremental = turtle("""
                :cat a kos:Catalog ; kos:hasCatalogRecord :r-s1, :r-t3, :r-s2, :r-e, :r-s3 .
                [] a dwec:CatalogCuration ; prov:startedAtTime "2024-02-01T00:00:00Z"^^xsd:dateTime .
                :db a kos:Database ; kos:localId "D" ; kos:hasDatabaseConnectionInfo [ kos:databaseName "D" ] ; kos:hasSchema :s1, :s2 .
                :s1 a kos:DatabaseSchema ; kos:localId "S1" ; dct:isPartOf :db ; kos:hasTable :t3 .
                :t3 a kos:DatabaseTable .
                :s2 a kos:DatabaseSchema ; kos:localId "S2" ; dct:isPartOf :db ; kos:hasTable :t4 .
                :e a kos:Database ; kos:localId "E" ; kos:hasDatabaseConnectionInfo [ kos:databaseName "E" ] ; kos:hasSchema :s3, :s4 .
                :s3 a kos:DatabaseSchema ; kos:localId "S3" ; dct:isPartOf :e .
                :s4 a kos:DatabaseSchema ; kos:localId "S4" ; dct:isPartOf :e .
                :r-t3 kos:catalogsResource :t3 . :r-e kos:catalogsResource :e . :r-s3 kos:catalogsResource :s3 .
                """);

        // S2 is not named, so its incremental content (t4) must be ignored. D.GONE exists in
        // neither graph, and the call must still succeed with it in the set.
        Model result = ModelFactory.createModelForGraph(JdbcCatalogUtil.interleaveCatalogGraphsBySchema(current.getGraph(), incremental.getGraph(),
                Set.of(new QualifiedSchemaName("D", "S1"), new QualifiedSchemaName("E", "S3"), new QualifiedSchemaName("D", "GONE"))));

        // S1: the dropped table goes with its column, key and record; the new table comes with its record
        assertFalse(result.contains(iri("t1"), null, (RDFNode) null));
        assertFalse(result.contains(iri("r-t1"), null, (RDFNode) null));
        assertFalse(result.contains(iri("cat"), KosTerms.hasCatalogRecord, iri("r-t1")));
        // The key's blank nodes are gone too, since no remaining triple names t1c as a key member.
        assertFalse(result.contains(null, KosTerms.hasMemberColumn, iri("t1c")));
        assertTrue(result.contains(iri("s1"), KosTerms.hasTable, iri("t3")));
        assertTrue(result.contains(iri("cat"), KosTerms.hasCatalogRecord, iri("r-t3")));
        // S2 is kept as it was, also where it refers into S1
        assertTrue(result.contains(iri("t2c"), KosTerms.selectsDataFrom, iri("t1c")));
        // t4 appears only in the incremental graph, under the unnamed schema S2, so it is not
        // taken over.
        assertFalse(result.contains(iri("s2"), KosTerms.hasTable, iri("t4")));
        // a new database comes with the given schema only
        assertTrue(result.contains(iri("e"), KosTerms.hasSchema, iri("s3")));
        assertTrue(result.contains(iri("cat"), KosTerms.hasCatalogRecord, iri("r-e")));
        // s4 is in the incremental graph but was not requested, so neither its triples nor E's
        // hasSchema link to it are copied.
        assertFalse(result.contains(iri("s4"), null, (RDFNode) null));
        assertFalse(result.contains(iri("e"), KosTerms.hasSchema, iri("s4")));
        // the incremental run's curation replaces the earlier one
        List<Resource> curations = result.listResourcesWithProperty(RDF.type, DWEC.CatalogCuration).toList();
        assertEquals(1, curations.size());
        // The February start time is the one only the incremental graph carries.
        assertEquals("2024-02-01T00:00:00Z", curations.get(0).getProperty(PROV.startedAtTime).getLiteral().getLexicalForm());
    }

    @Test
    void compatibleOnlyWithTheSameCatalogDatabasesAndSchemas() {
        // The same base serves the catalog IRIs and the config's iriBase; the check that changes
        // only iriBase relies on this.
        String base = "https://example.org/";
        Model catalog = ModelFactory.createDefaultModel();
        catalog.createResource(base + "cat/demo", KosTerms.Catalog).addProperty(KosTerms.title, "demo");
        for (String name : List.of("SALES", "HR")) {
            // Database IRIs are minted from context "default" and location host:443. The configs
            // that change context, host or port are the ones rejected below.
            Resource database = new DefaultJdbcIriMintFactory().createMint(catalog, base).coinDatabaseIri(DatabaseAsset.builder()
                    .context("default").location("acme.snowflakecomputing.com:443").id(name).build());
            database.addProperty(RDF.type, KosTerms.Database).addProperty(KosTerms.localId, name)
                    .addProperty(KosTerms.hasDatabaseType, KosTerms.DB_TYPE_SNOWFLAKE)
                    .addProperty(KosTerms.hasDatabaseConnectionInfo, catalog.createResource().addProperty(KosTerms.databaseName, name))
                    .addProperty(KosTerms.hasSchema, catalog.createResource(base + name + "/CRM", KosTerms.DatabaseSchema)
                            .addProperty(KosTerms.localId, "CRM"));
        }
        // With catalogAllSchemas set and no database list, this config matches the catalog exactly
        // as built.
        SnowflakeConfig same = SnowflakeConfig.builder().iriBase(base).catalogName("demo").context("default")
                .host("acme.snowflakecomputing.com").catalogAllSchemas(true).build();

        assertTrue(compatible(catalog, same));
        // Names compare without regard to case: hr, sales and crm match HR, SALES and CRM. Port
        // 443 equals the minted location's port. The extra schema ORDERS does no harm as long as
        // CRM is listed.
        assertTrue(compatible(catalog, same.toBuilder().port(443).database(List.of("hr", "sales")).catalogAllSchemas(false).schema(List.of("crm", "ORDERS")).build()));
        assertFalse(compatible(catalog, same.toBuilder().catalogName("other").build()));
        assertFalse(compatible(catalog, same.toBuilder().iriBase("https://example.com/").build()));
        assertFalse(compatible(catalog, same.toBuilder().context("other-org").build()));
        assertFalse(compatible(catalog, same.toBuilder().host("other.snowflakecomputing.com").build()));
        // 8443 differs from the port 443 in the minted database location.
        assertFalse(compatible(catalog, same.toBuilder().port(8443).build()));
        // The list leaves out HR, which the catalog already holds.
        assertFalse(compatible(catalog, same.toBuilder().database(List.of("SALES")).build()));
        // Without CRM in the schema list, the catalog's CRM schemas are not covered.
        assertFalse(compatible(catalog, same.toBuilder().catalogAllSchemas(false).schema(List.of("ORDERS")).build()));
    }

    /**
     * Hands over the catalog's underlying graph, as the merge call also takes graphs.
     */
    static boolean compatible(Model catalog, SnowflakeConfig config) {
        return JdbcCatalogUtil.areConfigurationOptionsCompatibleForInterleaving(catalog.getGraph(), config);
    }
}
