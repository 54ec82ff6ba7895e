/*
 * Root of a workspace scan result. It holds the scanned workspaces and their datasource instances,
 * and keeps the misconfigured instances in a separate array of the same type.
 */
package org.garvora.collectors.powerbi.model.adminapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.garvora.collectors.powerbi.model.Datasource;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkspaceInfo {
    private WorkspaceInfoGroup[] workspaces;
    private Datasource[] datasourceInstances;
    private Datasource[] misconfiguredDatasourceInstances;
}
