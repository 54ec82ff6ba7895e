/*
 * KPI item with its format and visualization strings, plus a Data block of which only the goal's
 * id is read.
 */
package org.garvora.collectors.ssrs.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class Kpi extends SSRSCommonResource {
    private String valueFormat;
    private String visualization;
    private KpiData data;

    /**
     * The nested types repeat the naming and ignore-unknown annotations, so the PascalCase Data
     * JSON maps onto them and extra fields are skipped.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
    public static class KpiData {
        private KpiDataItem goal;
    }

    /**
     * For a shared dataset value, the id of that dataset.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
    public static class KpiDataItem {
        private String id;
    }
}
