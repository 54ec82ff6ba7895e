/*
 * Binds one Power BI dashboard from JSON, ignoring unknown fields, with a type of Dashboard that
 * is kept out of serialization.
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
public class Dashboard implements PowerBIIdentifiableObject {
    private String id;
    /**
     * The API's displayName field is read into name.
     */
    @JsonProperty("displayName")
    private String name;
    private String webUrl;
    private String embedUrl;
    /**
     * Compared with an app's id when the admin API picks out an app's dashboards.
     */
    private String appId;

    @Override
    @JsonIgnore
    public PowerBIObjectType getType() {
        return PowerBIObjectType.Dashboard;
    }
}
