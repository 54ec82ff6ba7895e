/*
 * Paginated report item; JsonProperty maps HasSharedDataSets, whose capital S the field name
 * lacks.
 */
package org.garvora.collectors.ssrs.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class Report extends SSRSCommonResource {
    private Boolean hasDataSources;
    @JsonProperty("HasSharedDataSets")
    private Boolean hasSharedDatasets;
}
