/*
 * Binds one Power BI dataflow from JSON, ignoring unknown fields, and reports its type as
 * Dataflow.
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
public class Dataflow implements PowerBIIdentifiableObject {
    /**
     * The JSON objectId field fills id, so getId returns the dataflow's object id.
     */
    @JsonProperty("objectId")
    private String id;
    private String name;
    private String description;

    @Override
    @JsonIgnore
    public PowerBIObjectType getType() {
        return PowerBIObjectType.Dataflow;
    }
}
