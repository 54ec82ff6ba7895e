/*
 * Immutable Lombok value object holding three maps keyed by query name, built through its
 * all-arguments constructor in field order.
 */
package org.garvora.collectors.powerbi.model.dataflow;

import java.util.Map;

import lombok.Value;
import org.garvora.collectors.powerbi.parsing.DataSourceExpressionInfo;

/**
 * The queries of a dataflow's mashup document by name: parsed sources and texts of the let
 * queries, and values of the other (parameter) queries.
 */
@Value
public class DataflowQueryExpressions {
    Map<String, DataSourceExpressionInfo> tableSources;
    Map<String, String> tableExpressions;
    Map<String, String> parameters;
}
