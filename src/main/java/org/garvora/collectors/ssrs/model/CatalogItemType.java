/*
 * Kinds of SSRS catalog items; SSRSCommonResource.type is read into this enum.
 */
package org.garvora.collectors.ssrs.model;

/**
 * Item types of the SSRS REST API v2.0; constant names equal the JSON strings.
 */
public enum CatalogItemType {
    Unknown, Folder, Report, DataSource, DataSet, Component, Resource, Kpi, MobileReport, LinkedReport,
    ReportModel, PowerBIReport, ExcelWorkbook
}
