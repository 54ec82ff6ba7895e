/*
 * Binds one Power BI dataset from JSON with its name, description and web URL, ignoring unknown
 * fields. getType always returns Dataset and is not serialized.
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
public class Dataset implements PowerBIIdentifiableObject {
    private String id;
    private String name;
    private String description;
    private String webUrl;

    @Override
    @JsonIgnore
    public PowerBIObjectType getType() {
        return PowerBIObjectType.Dataset;
    }
}
