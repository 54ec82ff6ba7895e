/*
 * Group reports Workspace, and WorkspaceInfoDataset reports Dataset, through getType.
 */
package org.garvora.collectors.powerbi.model;

/**
 * Kind of a Power BI object; it is part of the hashed IRI, so each kind gets its own IRIs.
 */
public enum PowerBIObjectType {
    Workspace, App, Dashboard, Tile, Report, Page, Dataset, Dataflow, Datasource
}
