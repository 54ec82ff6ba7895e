/*
 * Wraps one page of incidents as edges, together with paging info and a total count; Lombok
 * supplies getters, a builder and the constructors.
 */
package org.garvora.collectors.montecarlo.graphql;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Class that stores entities Incidents in Monte Carlo.
 */
@Builder
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class IncidentConnection {
    private PageInfo pageInfo;
    private List<IncidentEdge> edges;
    private Integer totalCount;
}
