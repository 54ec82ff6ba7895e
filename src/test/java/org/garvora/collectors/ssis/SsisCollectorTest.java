/*
 * Runs catalog-ssis against the SQL Server stub, which serves both the SSIS catalog and msdb, and
 * loads the Turtle it writes. The output is then checked with one SPARQL ASK per area: catalog
 * rows, control and data flow with connection managers, column lineage, msdb packages, and two
 * tables sharing one connection manager. Each pattern shares variables across its triples, so a
 * single ASK proves the resources are linked to one another, not just that each exists. The
 * lineage block follows two kos:sourcedDataFrom hops from the file column back to the derived
 * column, and two more back to the database column.
 */
package org.garvora.collectors.ssis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.riot.RDFDataMgr;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import world.data.catalog.cli.kos.DwccKosCli;

/** Runs catalog-ssis against the SQL Server stand-in (stubs.sqlserver), which serves SSISDB and msdb. */
class SsisCollectorTest {

    /**
     * Every pattern is prefixed with these declarations. s: is the SSIS extension namespace, kos:
     * the core schema and prov: the provenance vocabulary used for executions and operations.
     */
    private static final String PREFIXES = """
            PREFIX kos: <https://open-kos.org/schema/>
            PREFIX s: <https://open-kos.org/ext/kos-ssis/>
            PREFIX prov: <http://www.w3.org/ns/prov#>
            """;

    @Test
    void catalogsTheSsisCatalogAndMsdbOfTheStandIn(@TempDir Path dir) {
        // The exit code must be 0 before the file is read; a failed run writes no catalog, and
        // loading it would then fail with a less useful error.
        assertEquals(0, DwccKosCli.execute("catalog-ssis", "-n", "demo", "-o", dir.toString(),
                "--server", "localhost", "--user", "etl", "--password", "secret"));
        // The file name is the collector label SSIS followed by the catalog name from -n.
        Model model = RDFDataMgr.loadModel(dir.resolve("SSIS.demo.dwec.ttl").toString());

        // catalog rows; the project's relative environment reference is to Dev of its own folder
        assertAsk(model, """
                [] kos:title "Sales"; s:containsSsisResource ?project .
                ?project a s:SsisProject; kos:title "SalesETL"; s:containsPackage ?package;
                    s:hasParameter [ kos:title "BatchSize"; s:value "500" ];
                    s:usesEnvironment [ a s:SsisEnvironment; kos:description "Sales development";
                        s:containsEnvironmentVariable [ kos:title "ApiKey"; s:sensitive true ] ] .
                ?package kos:title "LoadCustomers.dtsx"; s:entryPoint true;
                    s:hasParameter [ kos:title "ServerName"; s:refersEnvironmentVariable [ s:value "sqlprod01" ] ] .
                [] a s:SsisExecution; prov:wasAssociatedWith ?project; s:hasStatus s:PROCESS_STATUS_SUCCEEDED; s:cpuCount 8 .
                [] a s:SsisOperation; prov:wasAssociatedWith ?project; s:hasOperationType s:OPERATION_TYPE_DEPLOY_PROJECT .""");
        // control flow, data flow and connection managers: the source uses the project's SalesDb manager
        assertAsk(model, """
                [] kos:title "LoadCustomers.dtsx"; s:containsControlFlowExecutable [ kos:title "Truncate staging";
                        s:sqlStatement "TRUNCATE TABLE dbo.CustomerStaging"; s:connectsTo ?salesDb ],
                    [ kos:title "Load sequence"; s:containsControlFlowExecutable ?dft ] .
                [] kos:title "SalesETL"; s:connectsTo ?salesDb .
                ?dft kos:title "Load customers"; s:containsDataFlowExecutable ?src, ?upper, ?dst .
                ?src kos:title "Src Customers"; s:connectsTo ?salesDb .
                ?upper kos:title "Upper Name"; s:containsDataFlowComponent/kos:hasColumn ?upperColumn .
                ?dst kos:title "Dst Customers File"; s:connectsTo ?csv .
                ?salesDb kos:title "SalesDb"; s:isConnectionFor [ a kos:Database; kos:localId "Sales"; kos:hasTable ?table ] .
                ?table kos:localId "Customers"; kos:hasColumn ?dbColumn .
                ?csv kos:title "Customers CSV"; s:isConnectionFor [ a kos:TabularFile; kos:title "customers.csv"; kos:hasColumn ?fileColumn ] .""");
        // lineage: table column -> source output -> derived column -> destination input -> file column
        assertAsk(model, """
                ?fileColumn a kos:Column; kos:title "CustomerId"; kos:sourcedDataFrom/kos:sourcedDataFrom ?upperColumn .
                ?upperColumn a s:SsisColumn; kos:sourcedDataFrom/kos:sourcedDataFrom ?dbColumn .
                ?dbColumn a kos:DatabaseColumn; kos:localId "CustomerId" .
                [] kos:title "Derived Column Output"; kos:hasColumn ?upperColumn .""");
        // msdb: the source table has no schema, the destination's columns still get their lineage
        assertAsk(model, """
                [] kos:title "Maintenance"; s:containsSsisResource [ a s:SsisPackage; kos:title "ArchiveOrders";
                    s:containsControlFlowExecutable [ kos:title "Delete archived orders"; s:connectsTo [ kos:title "Warehouse" ] ],
                        [ kos:title "Copy old orders" ] ] .
                [] kos:localId "OrdersArchive"; kos:hasColumn [ kos:localId "OrderId"; kos:sourcedDataFrom [ a s:SsisColumn ] ] .""");
        // one connection manager for a source and a destination table: each keeps its own columns
        assertAsk(model, """
                [] kos:localId "EventLogOld"; kos:hasColumn [ kos:localId "EventId"; kos:sourcedDataFrom/kos:sourcedDataFrom/kos:sourcedDataFrom ?eventId ] .
                [] kos:localId "EventLog"; kos:hasColumn ?eventId .
                FILTER NOT EXISTS { ?eventId kos:sourcedDataFrom [] }""");
    }

    /**
     * Wraps a group graph pattern in an ASK query. Patterns may therefore contain FILTER clauses,
     * and blank nodes written as [] match any resource, like unnamed variables.
     */
    private static void assertAsk(Model model, String pattern) {
        // The pattern itself is the failure message, so a failed assertion shows which block did
        // not match.
        assertTrue(QueryExecutionFactory.create(PREFIXES + "ASK {" + pattern + "}", model).execAsk(), pattern);
    }
}
