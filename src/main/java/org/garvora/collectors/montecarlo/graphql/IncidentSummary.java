/*
 * Holds one incident summary, with Lombok supplying constructors, getters and a builder. Unknown
 * JSON properties, such as keyAssets or hasRca, are ignored when it is deserialized.
 */
package org.garvora.collectors.montecarlo.graphql;

import java.util.List;

@lombok.Builder
@lombok.AllArgsConstructor
@lombok.NoArgsConstructor
@lombok.Getter
@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
public class IncidentSummary {
    private String incidentId;
    private List<String> tables;
}
