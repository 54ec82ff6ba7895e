/*
 * Dashboard tile bound from JSON and linked by id to a report and a dataset. getType is fixed to
 * Tile and kept out of JSON.
 */
package org.garvora.collectors.powerbi.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tile implements PowerBIIdentifiableObject {
    private String id;
    /**
     * The JSON title fills name, so getName answers the identifiable-object contract with the
     * tile's title.
     */
    @JsonProperty("title")
    private String name;
    private String embedUrl;
    private String reportId;
    private String datasetId;

    @Override
    @JsonIgnore
    public PowerBIObjectType getType() {
        return PowerBIObjectType.Tile;
    }
}
