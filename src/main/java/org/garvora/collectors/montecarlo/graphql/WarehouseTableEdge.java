/*
 * Pairs one warehouse table with the cursor string that marks its place, as one element of a
 * connection's edge list.
 */
package org.garvora.collectors.montecarlo.graphql;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class WarehouseTableEdge {

    private WarehouseTable node;
    private String cursor;

}
