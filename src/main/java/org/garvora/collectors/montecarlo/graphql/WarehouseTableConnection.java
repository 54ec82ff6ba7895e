/*
 * Holds one page of warehouse table results: its page info and the edges, each carrying one table
 * with its cursor.
 */
package org.garvora.collectors.montecarlo.graphql;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class WarehouseTableConnection {

    private PageInfo pageInfo;
    private List<WarehouseTableEdge> edges;

}
