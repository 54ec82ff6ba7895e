/*
 * Holds one monitor record read from JSON. Lombok supplies its constructors, getters and builder,
 * and Jackson skips any property that has no matching field.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@lombok.AllArgsConstructor
@lombok.NoArgsConstructor
@lombok.Getter
@lombok.Builder
public class Monitor {

    private String uuid;
    private String name;
    /**
     * monitorType is read through the nested UserDefinedMonitors deserializer instead of Jackson's
     * default handling.
     */
    @JsonDeserialize(using = UserDefinedMonitors.UserDefinedMonitorsDeserializer.class)
    private UserDefinedMonitors monitorType;
    private String createdTime;
    private String lastUpdateTime;
    private String creatorId;
    private String updaterId;
    private String resourceId;
    private List<String> entities;
    private List<String> entityMcons;
    private String scheduleType;
    private String description;
    private String notes;
    private List<String> labels;
    private String severity;
    private String namespace;
    private List<String> monitorFields;
    private MonitorStatusType monitorStatus;
    private ScheduleConfigOutput scheduleConfig;

    /**
     * Lombok names the getter for a boolean field isSnoozeable isSnoozeable(), from which Jackson
     * would infer the property name snoozeable. The explicit names bind these four flags to the
     * is-prefixed JSON keys, and a missing key leaves the primitive false.
     */
    @JsonProperty("isSnoozeable")
    private boolean isSnoozeable;
    @JsonProperty("isPaused")
    private boolean isPaused;
    @JsonProperty("isTemplateManaged")
    private boolean isTemplateManaged;
    @JsonProperty("isSnoozed")
    private boolean isSnoozed;
}
