/*
 * Lombok data class whose constructor takes all five fields in declaration order;
 * DataflowDefinition creates entries with resolved set to false.
 */
package org.garvora.collectors.powerbi.model.dataflow;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A linked entity: tableName in this dataflow reads sourceTableName of the dataflow whose model id
 * is "workspaceId/dataflowId".
 */
@Data
@AllArgsConstructor
public class DataflowDependentTable {
    private String tableName;
    private String sourceModelId;
    private String sourceDataflowId;
    private String sourceTableName;
    private boolean resolved;
}
