/*
 * Generic catalog item that carries only the common SSRS fields.
 */
package org.garvora.collectors.ssrs.model;

public class ReportServerItem extends SSRSCommonResource {
}
