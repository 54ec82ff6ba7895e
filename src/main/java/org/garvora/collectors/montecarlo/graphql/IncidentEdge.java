/*
 * Pairs one incident with its cursor, the paging position of that item within a connection.
 */
package org.garvora.collectors.montecarlo.graphql;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class IncidentEdge {
    private Incident node;
    private String cursor;
}
