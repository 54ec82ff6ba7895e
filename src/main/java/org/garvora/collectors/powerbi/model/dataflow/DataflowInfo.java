/*
 * Per-dataflow result of DataflowDefinition.getDataflowSummaryInfo: tables in entity order,
 * linked-table dependencies by table name, parsed query expressions, and a flag for skipped
 * parsing. Only the two maps are final, and callers fill them through their getters.
 */
package org.garvora.collectors.powerbi.model.dataflow;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import org.garvora.collectors.powerbi.model.PowerBITable;

@Getter
@Setter
public class DataflowInfo {
    private final String dataflowId;
    private final Map<String, PowerBITable> dataflowTables = new LinkedHashMap<>();
    private final Map<String, DataflowDependentTable> dataflowTableDependencies = new HashMap<>();
    private DataflowQueryExpressions queryExpressions;
    private boolean expressionExceededMaximum;

    public DataflowInfo(String dataflowId) {
        this.dataflowId = dataflowId;
    }
}
