/*
 * Dataset as a workspace scan reports it: named expressions, tables, datasource usages, and
 * upstream dataflows and datasets. Each of these is bound from a JSON array and stays null when
 * absent. getType is fixed to Dataset and kept out of JSON.
 */
package org.garvora.collectors.powerbi.model.adminapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.garvora.collectors.powerbi.model.PowerBIIdentifiableObject;
import org.garvora.collectors.powerbi.model.PowerBIObjectType;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkspaceInfoDataset implements PowerBIIdentifiableObject {
    private String id;
    private String name;
    private DataSourceExpression[] expressions;
    private DatasourceUsage[] datasourceUsages;
    /**
     * Same type as datasourceUsages, kept in its own array for usages of misconfigured instances.
     */
    private DatasourceUsage[] misconfiguredDatasourceUsages;
    private DependentDataflow[] upstreamDataflows;
    private DependentDataset[] upstreamDatasets;
    private DataSourceTable[] tables;

    @Override
    @JsonIgnore
    public PowerBIObjectType getType() {
        return PowerBIObjectType.Dataset;
    }
}
