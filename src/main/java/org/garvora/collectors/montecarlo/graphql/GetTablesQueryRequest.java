package org.garvora.collectors.montecarlo.graphql;

import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLOperation;
import com.kobylynskyi.graphql.codegen.model.graphql.GraphQLOperationRequest;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Request for the getTables GraphQL query. Arguments live in the input map: setters fill it
 * directly, or the builder fills every argument at once in build().
 */
public class GetTablesQueryRequest implements GraphQLOperationRequest {

    /**
     * Also used as the alias when none is given.
     */
    public static final String OPERATION_NAME = "getTables";
    public static final GraphQLOperation OPERATION_TYPE = GraphQLOperation.QUERY;

    /**
     * Insertion order is kept, so arguments appear in the order their setters were first called.
     * Setting a key again replaces its value without moving it.
     */
    private final Map<String, Object> input = new LinkedHashMap<>();
    /**
     * May be null, in which case getAlias falls back to the operation name.
     */
    private String alias;

    public GetTablesQueryRequest(String alias) {
        this.alias = alias;
    }

    /**
     * Each setter puts its key even when the value is null, so a null argument is present in the
     * map rather than absent. Calling a setter twice keeps only the last value.
     */
    public void setDwId(String dwId) {
        input.put("dwId", dwId);
    }

    /**
     * The list is stored by reference, so changing it later changes this request's argument.
     */
    public void setStatus(List<String> status) {
        input.put("status", status);
    }

    public void setDomainId(String domainId) {
        input.put("domainId", domainId);
    }

    public void setBefore(String before) {
        input.put("before", before);
    }

    public void setAfter(String after) {
        input.put("after", after);
    }

    /**
     * Boxed so that null can be passed to leave the count unset. The key is still added.
     */
    public void setFirst(Integer first) {
        input.put("first", first);
    }

    public void setLast(Integer last) {
        input.put("last", last);
    }

    public void setTableId(String tableId) {
        input.put("tableId", tableId);
    }

    public void setFullTableId(String fullTableId) {
        input.put("fullTableId", fullTableId);
    }

    public void setWarehouse(String warehouse) {
        input.put("warehouse", warehouse);
    }

    public void setFriendlyName(String friendlyName) {
        input.put("friendlyName", friendlyName);
    }

    public void setLocation(String location) {
        input.put("location", location);
    }

    public void setProjectName(String projectName) {
        input.put("projectName", projectName);
    }

    public void setIsEncrypted(Boolean isEncrypted) {
        input.put("isEncrypted", isEncrypted);
    }

    public void setCreatedTime(String createdTime) {
        input.put("createdTime", createdTime);
    }

    public void setLastModified(String lastModified) {
        input.put("lastModified", lastModified);
    }

    public void setViewQuery(String viewQuery) {
        input.put("viewQuery", viewQuery);
    }

    public void setViewIsMaterialized(Boolean viewIsMaterialized) {
        input.put("viewIsMaterialized", viewIsMaterialized);
    }

    public void setPath(String path) {
        input.put("path", path);
    }

    public void setTracked(Boolean tracked) {
        input.put("tracked", tracked);
    }

    public void setIsDeleted(Boolean isDeleted) {
        input.put("isDeleted", isDeleted);
    }

    public void setIsExcluded(Boolean isExcluded) {
        input.put("isExcluded", isExcluded);
    }

    public void setIsMonitored(Boolean isMonitored) {
        input.put("isMonitored", isMonitored);
    }

    public void setMcon(String mcon) {
        input.put("mcon", mcon);
    }

    public void setIsImportant(Boolean isImportant) {
        input.put("isImportant", isImportant);
    }

    public void setLastActivity(String lastActivity) {
        input.put("lastActivity", lastActivity);
    }

    public void setOrderBy(String orderBy) {
        input.put("orderBy", orderBy);
    }


    /**
     * Names of input keys to serialize with an object mapper. Nothing in this class adds to it,
     * and the getter hands out the live set.
     */
    private final Set<String> useObjectMapperForInputSerialization = new HashSet<>();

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
        // For example, a request built with no alias reports "getTables".
        return alias != null ? alias : OPERATION_NAME;
    }

    @Override
    public Map<String, Object> getInput() {
        // Returns the live map, not a copy, so callers that edit it change the request.
        return input;
    }

    @Override
    public Set<String> getUseObjectMapperForInputSerialization() {
        return useObjectMapperForInputSerialization;
    }

    
    /**
     * Creates builder to build {@link GetTablesQueryRequest}.
     * @return created builder
     */
    public static GetTablesQueryRequestBuilder builder() {
        return new GetTablesQueryRequestBuilder();
    }


    /**
     * Leaves alias null and input empty until setters run.
     */
    public GetTablesQueryRequest() {
    }

    /**
     * Builder to build {@link GetTablesQueryRequest}.
     */
    public static class GetTablesQueryRequestBuilder {
        private String alias;
        /**
         * This is the field that alias() sets and build() reads.
         */
        private String $alias;

        private String dwId;

        private List<String> status;

        private String domainId;

        private String before;

        private String after;

        private Integer first;

        private Integer last;

        private String tableId;

        private String fullTableId;

        private String warehouse;

        private String friendlyName;

        private String location;

        private String projectName;

        private Boolean isEncrypted;

        private String createdTime;

        private String lastModified;

        private String viewQuery;

        private Boolean viewIsMaterialized;

        private String path;

        private Boolean tracked;

        private Boolean isDeleted;

        private Boolean isExcluded;

        private Boolean isMonitored;

        private String mcon;

        private Boolean isImportant;

        private String lastActivity;

        private String orderBy;


        /**
         * Package-private, so outside code gets a builder through builder().
         */
        GetTablesQueryRequestBuilder() {
        }

        /**
         * Builder method for {@code alias} parameter.
         * @param alias field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder alias(String alias) {
          // Null here gives the built request the default alias "getTables".
          this.$alias = alias;
          return this;
        }
        
        
        /**
         * Builder method for dwId parameter.
         * @param dwId field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setDwId(String dwId) {
            // Builder setters only record values. Nothing reaches a request until build().
            this.dwId = dwId;
            return this;
        }

        /**
         * Builder method for status parameter.
         * @param status field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setStatus(List<String> status) {
            // Stored by reference, so the same list object ends up in every request built from
            // this builder.
            this.status = status;
            return this;
        }

        /**
         * Builder method for domainId parameter.
         * @param domainId field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setDomainId(String domainId) {
            this.domainId = domainId;
            return this;
        }

        /**
         * Builder method for before parameter.
         * @param before field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setBefore(String before) {
            this.before = before;
            return this;
        }

        /**
         * Builder method for after parameter.
         * @param after field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setAfter(String after) {
            this.after = after;
            return this;
        }

        /**
         * Builder method for first parameter.
         * @param first field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setFirst(Integer first) {
            this.first = first;
            return this;
        }

        /**
         * Builder method for last parameter.
         * @param last field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setLast(Integer last) {
            this.last = last;
            return this;
        }

        /**
         * Builder method for tableId parameter.
         * @param tableId field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setTableId(String tableId) {
            this.tableId = tableId;
            return this;
        }

        /**
         * Builder method for fullTableId parameter.
         * @param fullTableId field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setFullTableId(String fullTableId) {
            this.fullTableId = fullTableId;
            return this;
        }

        /**
         * Builder method for warehouse parameter.
         * @param warehouse field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setWarehouse(String warehouse) {
            this.warehouse = warehouse;
            return this;
        }

        /**
         * Builder method for friendlyName parameter.
         * @param friendlyName field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        /**
         * Builder method for location parameter.
         * @param location field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setLocation(String location) {
            this.location = location;
            return this;
        }

        /**
         * Builder method for projectName parameter.
         * @param projectName field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setProjectName(String projectName) {
            this.projectName = projectName;
            return this;
        }

        /**
         * Builder method for isEncrypted parameter.
         * @param isEncrypted field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setIsEncrypted(Boolean isEncrypted) {
            this.isEncrypted = isEncrypted;
            return this;
        }

        /**
         * Builder method for createdTime parameter.
         * @param createdTime field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setCreatedTime(String createdTime) {
            this.createdTime = createdTime;
            return this;
        }

        /**
         * Builder method for lastModified parameter.
         * @param lastModified field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setLastModified(String lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * Builder method for viewQuery parameter.
         * @param viewQuery field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setViewQuery(String viewQuery) {
            this.viewQuery = viewQuery;
            return this;
        }

        /**
         * Builder method for viewIsMaterialized parameter.
         * @param viewIsMaterialized field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setViewIsMaterialized(Boolean viewIsMaterialized) {
            this.viewIsMaterialized = viewIsMaterialized;
            return this;
        }

        /**
         * Builder method for path parameter.
         * @param path field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setPath(String path) {
            this.path = path;
            return this;
        }

        /**
         * Builder method for tracked parameter.
         * @param tracked field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setTracked(Boolean tracked) {
            this.tracked = tracked;
            return this;
        }

        /**
         * Builder method for isDeleted parameter.
         * @param isDeleted field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setIsDeleted(Boolean isDeleted) {
            this.isDeleted = isDeleted;
            return this;
        }

        /**
         * Builder method for isExcluded parameter.
         * @param isExcluded field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setIsExcluded(Boolean isExcluded) {
            this.isExcluded = isExcluded;
            return this;
        }

        /**
         * Builder method for isMonitored parameter.
         * @param isMonitored field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setIsMonitored(Boolean isMonitored) {
            this.isMonitored = isMonitored;
            return this;
        }

        /**
         * Builder method for mcon parameter.
         * @param mcon field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setMcon(String mcon) {
            this.mcon = mcon;
            return this;
        }

        /**
         * Builder method for isImportant parameter.
         * @param isImportant field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setIsImportant(Boolean isImportant) {
            this.isImportant = isImportant;
            return this;
        }

        /**
         * Builder method for lastActivity parameter.
         * @param lastActivity field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setLastActivity(String lastActivity) {
            this.lastActivity = lastActivity;
            return this;
        }

        /**
         * Builder method for orderBy parameter.
         * @param orderBy field to set
         * @return builder
         */
        public GetTablesQueryRequestBuilder setOrderBy(String orderBy) {
            this.orderBy = orderBy;
            return this;
        }



        /**
         * builder method for build {@link GetTablesQueryRequest} instance.
         * @return built class
         */
        public GetTablesQueryRequest build() {
            // Every argument is copied whether set or not, so each built request has all 27 keys.
            // For example, builder().setFirst(10).build() gives first = 10 and null for the other
            // 26.
            GetTablesQueryRequest obj = new GetTablesQueryRequest(this.$alias);
            
            // The order of these calls fixes the key order of the input map, with dwId first and
            // orderBy last.
            obj.setDwId(this.dwId);

            obj.setStatus(this.status);

            obj.setDomainId(this.domainId);

            obj.setBefore(this.before);

            obj.setAfter(this.after);

            obj.setFirst(this.first);

            obj.setLast(this.last);

            obj.setTableId(this.tableId);

            obj.setFullTableId(this.fullTableId);

            obj.setWarehouse(this.warehouse);

            obj.setFriendlyName(this.friendlyName);

            obj.setLocation(this.location);

            obj.setProjectName(this.projectName);

            obj.setIsEncrypted(this.isEncrypted);

            obj.setCreatedTime(this.createdTime);

            obj.setLastModified(this.lastModified);

            obj.setViewQuery(this.viewQuery);

            obj.setViewIsMaterialized(this.viewIsMaterialized);

            obj.setPath(this.path);

            obj.setTracked(this.tracked);

            obj.setIsDeleted(this.isDeleted);

            obj.setIsExcluded(this.isExcluded);

            obj.setIsMonitored(this.isMonitored);

            obj.setMcon(this.mcon);

            obj.setIsImportant(this.isImportant);

            obj.setLastActivity(this.lastActivity);

            obj.setOrderBy(this.orderBy);

            // Each call returns a new request, so a builder can be reused. Later builder changes
            // do not alter earlier requests, apart from a shared status list.
            return obj;
        }

        @Override
        public String toString() {
            return "GetTablesQueryRequest.GetTablesQueryRequestBuilder(alias=" + this.alias + ")";
        }
    }
        
}
