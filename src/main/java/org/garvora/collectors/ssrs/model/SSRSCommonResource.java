/*
 * Base class of the SSRS item models: subclasses add type-specific fields and are read with the
 * same PascalCase naming and ignore-unknown settings.
 */
package org.garvora.collectors.ssrs.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;

/**
 * The CatalogItem fields every SSRS REST API v2.0 item carries (PascalCase JSON).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class SSRSCommonResource {
    private String id;
    private String name;
    private String description;
    private String path;
    private CatalogItemType type;
    private boolean hidden;
    /**
     * Boxed, so an item whose JSON has no Size keeps null here.
     */
    private Long size;
    private String contentType;
    private String createdBy;
    private String modifiedBy;
    /**
     * Both dates are kept as the raw JSON strings; no parsing happens in this class.
     */
    private String createdDate;
    private String modifiedDate;
    private String parentFolderId;
}
