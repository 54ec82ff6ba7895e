/*
 * Holds one incident record parsed from JSON by Jackson, with Lombok generating the getters, the
 * builder and both constructors. Unknown JSON properties are skipped instead of failing the parse.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Model representing incidents in MC.
 */
@Builder
@Getter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Incident implements Node {
    private String id;
    private String uuid;
    private Warehouse warehouse;
    private String createdTime;
    private String updatedTime;
    private String owner;
    private String severity;
    private String systemSetSeverity;
    private IncidentModelFeedback feedback;
    private String feedbackTime;
    private String lastUpdateUser;
    private String project;
    private String dataset;
    private List<String> schema;
    /**
     * Sends this field through the lenient deserializer, so an incident type with no matching
     * constant becomes UNKNOWN instead of failing the whole record.
     */
    @JsonDeserialize(using = IncidentModelIncidentType.IncidentModelIncidentTypeDeserializer.class)
    private IncidentModelIncidentType incidentType;
    private List<String> incidentSubTypes;
    private String incidentTime;
    private IncidentReactionType reactionType;
    private IncidentSummary summary;
    private List<String> tableMcons;
}
