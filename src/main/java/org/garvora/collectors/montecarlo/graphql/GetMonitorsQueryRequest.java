/*
 * Describes the getMonitors GraphQL query, which takes domainId, limit and offset arguments. Like
 * the other request classes, it fixes the operation name and type, keeps its arguments in an
 * insertion-ordered map keyed by argument name, and lets the nested builder assemble an instance.
 * Unlike them, it declares no set of inputs to serialize with an object mapper.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLOperation;
import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLOperationRequest;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.LinkedHashMap;
import java.util.Map;

@Builder
@NoArgsConstructor
public class GetMonitorsQueryRequest implements GraphQLOperationRequest {
    public static final String OPERATION_NAME = "getMonitors";
    public static final GraphQLOperation OPERATION_TYPE = GraphQLOperation.QUERY;

    private String alias;
    /**
     * build always puts domainId, limit and offset in that order, with null for any left unset, so
     * all three keys are present.
     */
    private final Map<String, Object> input = new LinkedHashMap<>();

    public GetMonitorsQueryRequest(String alias) {
        this.alias = alias;
    }

    public void setDomainId(String domainId) {
        input.put("domainId", domainId);
    }

    public void setLimit(Integer limit) {
        input.put("limit", limit);
    }

    /**
     * Whatever Integer is passed, including null or a negative value, goes into the map unchanged.
     */
    public void setOffset(Integer offset) {
        input.put("offset", offset);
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
        // Without alias() on the builder, requestAlias stays null and this returns getMonitors.
        return alias != null ? alias : OPERATION_NAME;
    }

    @Override
    public Map<String, Object> getInput() {
        // The live map is returned, so changes made by a caller alter this request's arguments.
        return input;
    }

    public static class GetMonitorsQueryRequestBuilder {
        private String alias;
        private String requestAlias;
        private String domainId;
        private Integer limit;
        private Integer offset;

        public GetMonitorsQueryRequestBuilder alias(String alias) {
            this.requestAlias = alias;
            return this;
        }

        public GetMonitorsQueryRequestBuilder setDomainId(String domainId) {
            this.domainId = domainId;
            return this;
        }

        public GetMonitorsQueryRequestBuilder setLimit(Integer limit) {
            this.limit = limit;
            return this;
        }

        public GetMonitorsQueryRequestBuilder setOffset(Integer offset) {
            this.offset = offset;
            return this;
        }

        public GetMonitorsQueryRequest build() {
            GetMonitorsQueryRequest obj = new GetMonitorsQueryRequest(requestAlias);
            obj.setDomainId(this.domainId);
            obj.setLimit(this.limit);
            obj.setOffset(this.offset);
            return obj;
        }
    }
}
