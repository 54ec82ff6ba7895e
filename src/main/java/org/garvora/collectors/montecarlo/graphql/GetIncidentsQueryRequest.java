/*
 * Describes the getIncidents GraphQL query, which takes startTime, domainId, before, after, first,
 * last and orderBy arguments. The builder gathers all seven, and build writes them into the
 * request's input map, which the GraphQL client reads through getInput. The operation name and
 * type are constants, and getAlias supplies the operation name when no alias was set.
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
public class GetIncidentsQueryRequest implements GraphQLOperationRequest {
    public static final String OPERATION_NAME = "getIncidents";
    public static final GraphQLOperation OPERATION_TYPE = GraphQLOperation.QUERY;

    private String alias;
    /**
     * Iteration follows insertion order. build adds startTime, domainId, before, after, first,
     * last and orderBy in that order.
     */
    private final Map<String, Object> input = new LinkedHashMap<>();
    /**
     * Returned as is by getUseObjectMapperForInputSerialization; nothing in this class adds to it.
     */
    private final Set<String> useObjectMapperForInputSerialization = new HashSet<>();

    public GetIncidentsQueryRequest(String alias) {
        this.alias = alias;
    }

    public void setStartTime(String startTime) {
        input.put("startTime", startTime);
    }

    public void setDomainId(String domainId) {
        input.put("domainId", domainId);
    }

    /**
     * Calling a setter again replaces the value under the same key; LinkedHashMap keeps the key at
     * its first insertion position.
     */
    public void setBefore(String before) {
        input.put("before", before);
    }

    public void setAfter(String after) {
        input.put("after", after);
    }

    public void setFirst(Integer first) {
        input.put("first", first);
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
        // A null alias falls back to the operation name, so a request built without alias()
        // reports getIncidents.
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

    public static class GetIncidentsQueryRequestBuilder {
        private String alias;
        private String requestAlias;
        private String startTime;
        private String domainId;
        private String before;
        private String after;
        private Integer first;
        private Integer last;
        private String orderBy;

        public GetIncidentsQueryRequestBuilder alias(String alias) {
            this.requestAlias = alias;
            return this;
        }

        /**
         * The parameter is named start, but it fills startTime, which build copies into the
         * startTime key.
         */
        public GetIncidentsQueryRequestBuilder setStartTime(String start) {
            this.startTime = start;
            return this;
        }

        public GetIncidentsQueryRequestBuilder setDomainId(String domainId) {
            this.domainId = domainId;
            return this;
        }

        public GetIncidentsQueryRequestBuilder setBefore(String before) {
            this.before = before;
            return this;
        }

        public GetIncidentsQueryRequestBuilder setAfter(String after) {
            this.after = after;
            return this;
        }

        public GetIncidentsQueryRequestBuilder setFirst(Integer first) {
            this.first = first;
            return this;
        }

        public GetIncidentsQueryRequestBuilder setLast(Integer last) {
            this.last = last;
            return this;
        }

        public GetIncidentsQueryRequestBuilder setOrderBy(String orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        /**
         * Every copied argument is put into input even when null, so all seven keys are always
         * present.
         */
        public GetIncidentsQueryRequest build() {
            GetIncidentsQueryRequest obj = new GetIncidentsQueryRequest(requestAlias);
            obj.setStartTime(this.startTime);
            obj.setDomainId(this.domainId);
            obj.setBefore(this.before);
            obj.setAfter(this.after);
            obj.setFirst(this.first);
            // The request has no setters for last and orderBy. Because the builder is nested in
            // the request class, it can put them straight into the private input field.
            obj.input.put("last", this.last);
            obj.input.put("orderBy", this.orderBy);
            return obj;
        }
    }
}
