/*
 * Report bound from JSON, with its web and embed URLs, the id of the dataset it reads, its type
 * and an app id. getType always returns Report and is kept out of JSON, so it is neither read nor
 * written.
 */
package org.garvora.collectors.powerbi.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class Report implements PowerBIIdentifiableObject {
    private String id;
    private String name;
    private String webUrl;
    private String embedUrl;
    private String datasetId;
    private String reportType;
    private String appId;

    @Override
    @JsonIgnore
    public PowerBIObjectType getType() {
        return PowerBIObjectType.Report;
    }
}
