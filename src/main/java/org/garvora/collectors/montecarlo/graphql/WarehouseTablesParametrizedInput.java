package org.garvora.collectors.montecarlo.graphql;

import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLParametrizedInput;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class WarehouseTablesParametrizedInput implements GraphQLParametrizedInput {

    /**
     * Paging arguments for the warehouse tables query. before and after take an edge cursor.
     */
    private Integer offset;
    private String before;
    private String after;
    private Integer first;
    private Integer last;
    private String fullTableId;

}
