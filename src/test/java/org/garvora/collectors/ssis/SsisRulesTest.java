/*
 * Unit-tests two helpers without running the collector. DataflowGraph is built from edges between
 * data-flow ids and queried for sources, paths and destinations. ConnectionManager parses a
 * .conmgr file from the SQL Server stub's resources and splits pipe-separated file connection
 * strings into server, directory and file name.
 */
package org.garvora.collectors.ssis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.garvora.KosTerms;
import org.garvora.collectors.ssis.model.xml.ConnectionManager;
import org.garvora.events.EventReporter;
import org.junit.jupiter.api.Test;

/** The rules the SSIS collector rests on: data-flow ids and connection strings. */
class SsisRulesTest {

    /**
     * Reads the resource from the classpath under /stubs/sqlserver/. getResourceAsStream returns
     * null for a missing resource, so a wrong name fails with a NullPointerException. The stream
     * is closed once parsed.
     */
    private static <T> T parse(String resource, Class<T> type) throws IOException {
        try (InputStream in = SsisRulesTest.class.getResourceAsStream("/stubs/sqlserver/" + resource)) {
            return SsisUtil.parseXmlData(in.readAllBytes(), type);
        }
    }

    @Test
    void dataflowIdsMatchOnTheWholeComponentName() {
        // SSIS names copies of a component "Derived Column", "Derived Column 1", ...
        EventReporter reporter = EventReporter.NULL_REPORTER;
        // Each edge runs from one component's output to the next component's input, forming the
        // chain Src, Derived Column, Derived Column 1, Dst. Because "Derived Column" is a prefix
        // of "Derived Column 1", the checks below fail if ids are matched on anything less than
        // the whole name.
        SsisCollector.DataflowGraph graph = new SsisCollector.DataflowGraph();
        graph.addEdge("P\\Src.Outputs[Out]", "P\\Derived Column.Inputs[In]");
        graph.addEdge("P\\Derived Column.Outputs[Out]", "P\\Derived Column 1.Inputs[In]");
        graph.addEdge("P\\Derived Column 1.Outputs[Out]", "P\\Dst.Inputs[In]");
        // The output of Derived Column has only Src upstream. Prefix matching would also mix in
        // the edge into Derived Column 1.
        assertEquals(List.of("P\\Src.Outputs[Out]"), graph.getSources("P\\Derived Column.Outputs[Out]", reporter));
        // One path is expected, listing each intermediate component once by its output id and
        // ending at the destination's input id.
        assertEquals(List.of(List.of("P\\Src.Outputs[Out]", "P\\Derived Column.Outputs[Out]", "P\\Derived Column 1.Outputs[Out]", "P\\Dst.Inputs[In]")),
                graph.getPathFromSourceToDestination("P\\Src.Outputs[Out]", "P\\Dst.Inputs[In]", reporter));
        // Only the input of Dst has no outgoing edge, so it is the single destination.
        assertEquals(Set.of("P\\Dst.Inputs[In]"), graph.findDestinationNodes(reporter));
    }

    @Test
    void connectionStringsGiveDatabasesTablesAndFiles() throws IOException {
        // The values below come from the bundled SalesDb.conmgr: data source, initial catalog,
        // database type and retry interval.
        ConnectionManager salesDb = parse("SalesETL/SalesDb.conmgr", ConnectionManager.class);
        ConnectionManager.ConnectionProperties properties = salesDb.extractConnectionProperties();
        assertEquals("sqlprod01", properties.getDataSource());
        assertEquals("Sales", properties.getInitialCatalog());
        assertEquals(KosTerms.DB_TYPE_SQLSERVER, salesDb.getDbResource());
        assertEquals(5, salesDb.getConnectRetryInterval());

        // Three entries separated by "|". A drive-letter path gets server localhost. A UNC path
        // takes its server from the first segment, fs01, and lists the remaining directories,
        // share and in. A bare file name leaves server and path empty.
        List<ConnectionManager.FileConnectionProperties> files =
                ConnectionManager.getFileDetails("C:\\exports\\customers.csv|\\\\fs01\\share\\in\\orders.txt|customers.csv");
        assertEquals(List.of("localhost", "fs01", ""), files.stream().map(ConnectionManager.FileConnectionProperties::getServer).toList());
        assertEquals(List.of("C:\\exports", "\\\\fs01\\share\\in", ""), files.stream().map(ConnectionManager.FileConnectionProperties::getFilePath).toList());
        assertEquals(List.of("share", "in"), List.of(files.get(1).getDirectoryNames()));
        assertEquals("customers.csv", files.get(2).getFileName());
    }
}
