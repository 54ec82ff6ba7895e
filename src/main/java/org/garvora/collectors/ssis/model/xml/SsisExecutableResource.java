/*
 * Binds the DTS-namespaced attributes common to package elements and hands out the DTS id without
 * its curly braces.
 */
package org.garvora.collectors.ssis.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Data;

/**
 * The DTS attributes shared by packages, executables, connection managers and flat file columns.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SsisExecutableResource {
    @JacksonXmlProperty(localName = "refId", namespace = "www.microsoft.com/SqlServer/Dts")
    private String refId;
    @JacksonXmlProperty(localName = "DTSID", namespace = "www.microsoft.com/SqlServer/Dts")
    private String dtsId;
    @JacksonXmlProperty(localName = "ObjectName", namespace = "www.microsoft.com/SqlServer/Dts")
    private String objectName;
    @JacksonXmlProperty(localName = "Description", namespace = "www.microsoft.com/SqlServer/Dts")
    private String description;
    @JacksonXmlProperty(localName = "CreationName", namespace = "www.microsoft.com/SqlServer/Dts")
    private String creationName;

    /**
     * The DTS id without its curly braces, as SSISDB stores GUIDs.
     */
    public String getDtsId() {
        // Overrides the Lombok getter, so every reader of dtsId sees the stripped form while the
        // field keeps the raw value.
        return removeEnclosingCurlyBraces(dtsId);
    }

    /**
     * "{AB12}" gives "AB12"; any other value, null included, is returned as it is.
     */
    public static String removeEnclosingCurlyBraces(String value) {
        // Both braces are needed: "{AB12" or "AB12}" comes back unchanged, and "{}" gives an empty
        // string.
        return value != null && value.startsWith("{") && value.endsWith("}") ? value.substring(1, value.length() - 1) : value;
    }
}
