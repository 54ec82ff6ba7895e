/*
 * Describes the getIncidentWarehouseTables GraphQL query for one incident. The operation name and
 * type are fixed, and the only argument, incidentId, is stored in an ordered input map that the
 * GraphQL client reads through getInput. The hand-written builder creates instances: build passes
 * the alias to the constructor and then copies incidentId into the map.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLOperation;
import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLOperationRequest;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@Builder
@NoArgsConstructor
public class GetIncidentWarehouseTablesQueryRequest implements GraphQLOperationRequest {
    public static final String OPERATION_NAME = "getIncidentWarehouseTables";
    public static final GraphQLOperation OPERATION_TYPE = GraphQLOperation.QUERY;

    private String alias;
    /**
     * Keyed by GraphQL argument name; getInput returns this live map rather than a copy, so later
     * edits change the request.
     */
    private final Map<String, Object> input = new LinkedHashMap<>();
    private final Set<String> useObjectMapperForInputSerialization = new HashSet<>();

    public GetIncidentWarehouseTablesQueryRequest(String alias) {
        this.alias = alias;
    }

    public void setIncidentId(String incidentId) {
        input.put("incidentId", incidentId);
    }

    @Override
    public GraphQLOperation getOperationType() {
        return OPERATION_TYPE;
    }

    @Override
    public String getOperationName() {
        return OPERATION_NAME;
    }

    @Override
    public String getAlias() {
        // Falls back to the operation name when no alias was given, so a builder that never calls
        // alias() yields getIncidentWarehouseTables.
        return alias != null ? alias : OPERATION_NAME;
    }

    @Override
    public Map<String, Object> getInput() {
        return input;
    }

    @Override
    public Set<String> getUseObjectMapperForInputSerialization() {
        return useObjectMapperForInputSerialization;
    }

    public static class GetIncidentWarehouseTablesQueryRequestBuilder {
        private String alias;
        /**
         * alias() writes here, and build passes this value to the constructor.
         */
        private String requestAlias;
        private String incidentId;

        public GetIncidentWarehouseTablesQueryRequestBuilder alias(String alias) {
            this.requestAlias = alias;
            return this;
        }

        public GetIncidentWarehouseTablesQueryRequestBuilder setIncidentId(String incidentId) {
            this.incidentId = incidentId;
            return this;
        }

        public GetIncidentWarehouseTablesQueryRequest build() {
            GetIncidentWarehouseTablesQueryRequest obj = new GetIncidentWarehouseTablesQueryRequest(requestAlias);
            // Puts incidentId even when it is null, so the key is always in the input map after
            // build.
            obj.setIncidentId(this.incidentId);
            return obj;
        }
    }
}
