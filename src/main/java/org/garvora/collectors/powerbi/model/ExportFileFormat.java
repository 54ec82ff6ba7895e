/*
 * Export file formats; PNG is the only constant.
 */
package org.garvora.collectors.powerbi.model;

public enum ExportFileFormat {
    PNG
}
