package org.garvora.collectors.ssis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.garvora.KosTerms;
import org.garvora.collectors.ssis.model.xml.ConnectionManager;
import org.garvora.collectors.ssis.model.xml.DataflowTaskResource;
import org.garvora.collectors.ssis.model.xml.SsisExecutableResource;
import org.garvora.collectors.ssis.model.xml.SsisPackageDetail;
import org.garvora.collectors.ssis.model.xml.SsisPackageExecutable;
import org.garvora.events.EventReporter;
import org.junit.jupiter.api.Test;

/** The rules the SSIS collector rests on: package XML, data-flow ids and connection strings. */
class SsisRulesTest {

    private static <T> T parse(String resource, Class<T> type) throws IOException {
        try (InputStream in = SsisRulesTest.class.getResourceAsStream("/stubs/sqlserver/" + resource)) {
            return SsisUtil.parseXmlData(in.readAllBytes(), type);
        }
    }

    @Test
    void packageXmlGivesExecutablesConnectionsAndColumns() throws IOException {
        SsisPackageDetail pkg = parse("SalesETL/LoadCustomers.dtsx", SsisPackageDetail.class);
        assertEquals("6F1C2A47-3B8D-4E9A-9C21-5D7E8F0A1B23", pkg.getDtsId());
        assertEquals("A1D4E7B0-2C3F-4A58-8B6E-9F0C1D2E3F45", pkg.getVersionGuid());
        assertEquals(List.of("Truncate staging", "Load sequence"), pkg.getExecutables().stream().map(SsisExecutableResource::getObjectName).toList());
        assertEquals("0B7E3C9A-5D21-4F6B-A8E4-1C2D3E4F5A6B", pkg.getExecutables().get(0).getConnectionDtsId());
        assertEquals("Package\\Load sequence", pkg.getPrecedenceConstraints().get(0).getToExecutable());

        SsisPackageExecutable dft = pkg.getExecutables().get(1).getExecutables().get(0);
        assertEquals(List.of("Src Customers", "Upper Name", "Dst Customers File"),
                dft.getPipelineComponents().stream().map(DataflowTaskResource::getName).toList());
        assertEquals(2, dft.getPipelinePaths().size());
        SsisPackageExecutable.PipelineComponent source = dft.getPipelineComponents().get(0);
        assertEquals("[dbo].[Customers]", source.getPropertyContainingTableDetails().getValue());
        assertNull(source.getPropertyXMLData());
        assertEquals("{0B7E3C9A-5D21-4F6B-A8E4-1C2D3E4F5A6B}:external", source.getConnections().get(0).getConnectionManagerID());
        SsisPackageExecutable.ColumnDetail name = source.getOutputs().get(0).getOutputColumns().get(1);
        assertEquals("DT_WSTR", name.getCanonicalDatatype());
        assertEquals(50, name.getLength());
        assertEquals("Name", source.getOutputs().get(0).getExternalMetadataColumnList().get(1).getName());

        SsisPackageExecutable.Input derivedInput = dft.getPipelineComponents().get(1).getInputs().get(0);
        assertEquals(name.getRefId(), derivedInput.getInputColumns().get(0).getLineageId());
        assertEquals("Name", derivedInput.getInputColumns().get(0).getName());
        assertTrue(derivedInput.getExternalMetadataColumnList().isEmpty());

        ConnectionManager csv = pkg.getConnectionManagers().get(0);
        assertTrue(csv.isFlatFileConnection());
        assertEquals("DT_I4", csv.getFlatFileColumns().get(0).getCanonicalDatatype());
        assertEquals(50, csv.getFlatFileColumns().get(1).getMaximumLength());
    }

    @Test
    void dataflowIdsMatchOnTheWholeComponentName() {
        // SSIS names copies of a component "Derived Column", "Derived Column 1", ...
        EventReporter reporter = EventReporter.NULL_REPORTER;
        SsisCollector.DataflowGraph graph = new SsisCollector.DataflowGraph();
        graph.addEdge("P\\Src.Outputs[Out]", "P\\Derived Column.Inputs[In]");
        graph.addEdge("P\\Derived Column.Outputs[Out]", "P\\Derived Column 1.Inputs[In]");
        graph.addEdge("P\\Derived Column 1.Outputs[Out]", "P\\Dst.Inputs[In]");
        assertEquals(List.of("P\\Src.Outputs[Out]"), graph.getSources("P\\Derived Column.Outputs[Out]", reporter));
        assertEquals(List.of(List.of("P\\Src.Outputs[Out]", "P\\Derived Column.Outputs[Out]", "P\\Derived Column 1.Outputs[Out]", "P\\Dst.Inputs[In]")),
                graph.getPathFromSourceToDestination("P\\Src.Outputs[Out]", "P\\Dst.Inputs[In]", reporter));
        assertEquals(Set.of("P\\Dst.Inputs[In]"), graph.findDestinationNodes(reporter));

        String column = "P\\Derived Column 1.Inputs[In].Columns[Tag]";
        assertEquals("P\\Derived Column 1", SsisUtil.getComponentRefId(column, reporter));
        assertEquals("P\\Derived Column 1.Inputs[In]", SsisUtil.getDataflowRefId(column));
        assertEquals("Tag", SsisUtil.getColumnName(column));
        assertEquals("P\\Derived Column 1.Outputs[Out].Columns[Tag]", SsisUtil.updateColumnRef(column, "P\\Derived Column 1.Outputs[Out]"));
    }

    @Test
    void connectionStringsGiveDatabasesTablesAndFiles() throws IOException {
        ConnectionManager salesDb = parse("SalesETL/SalesDb.conmgr", ConnectionManager.class);
        ConnectionManager.ConnectionProperties properties = salesDb.extractConnectionProperties();
        assertEquals("sqlprod01", properties.getDataSource());
        assertEquals("Sales", properties.getInitialCatalog());
        assertEquals(KosTerms.DB_TYPE_SQLSERVER, salesDb.getDbResource());
        assertEquals(5, salesDb.getConnectRetryInterval());

        assertEquals(Map.of("schema", "dbo", "table", "Customers"), SsisUtil.getDatabaseObjects("[dbo].[Customers]"));
        assertEquals(Map.of("schema", "sales", "table", "Order Lines"), SsisUtil.getDatabaseObjects("\"sales\".\"Order Lines\""));
        assertNull(SsisUtil.getDatabaseObjects("[Orders]").get("schema"));

        List<ConnectionManager.FileConnectionProperties> files =
                ConnectionManager.getFileDetails("C:\\exports\\customers.csv|\\\\fs01\\share\\in\\orders.txt|customers.csv");
        assertEquals(List.of("localhost", "fs01", ""), files.stream().map(ConnectionManager.FileConnectionProperties::getServer).toList());
        assertEquals(List.of("C:\\exports", "\\\\fs01\\share\\in", ""), files.stream().map(ConnectionManager.FileConnectionProperties::getFilePath).toList());
        assertEquals(List.of("share", "in"), List.of(files.get(1).getDirectoryNames()));
        assertEquals("customers.csv", files.get(2).getFileName());
    }
}
