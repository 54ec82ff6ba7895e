package org.garvora.collectors.ssis.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Equality and hash code use only the fields declared here, so two executables that differ only in
 * inherited fields compare equal.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class SsisPackageExecutable extends SsisExecutableResource {

    /**
     * Nested executables make this type recursive, so a whole package is read as a tree. The list
     * starts empty, so an executable with no Executables element still yields an empty list.
     */
    @JacksonXmlProperty(localName = "Executables", namespace = "www.microsoft.com/SqlServer/Dts")
    @Getter
    private List<SsisPackageExecutable> executables = new ArrayList<>();

    @JacksonXmlProperty(localName = "ObjectData", namespace = "www.microsoft.com/SqlServer/Dts")
    @Getter
    private ExecutableObjectData objectData;

    /**
     * Returns null unless ObjectData and its SqlTaskData are both present. A pipeline-only
     * executable therefore gives null here.
     */
    public String getSqlStatement() {
        return (objectData != null && objectData.sqlTaskData != null)
                ? objectData.sqlTaskData.getStatementSource()
                : null;
    }

    /**
     * The stored connection reference is passed through removeEnclosingCurlyBraces, so callers
     * receive the id without its surrounding braces. Returns null when there is no SQL task data.
     */
    public String getConnectionDtsId() {
        return (objectData != null && objectData.sqlTaskData != null)
                ? removeEnclosingCurlyBraces(objectData.sqlTaskData.getConnectionDtsId())
                : null;
    }

    /**
     * When there is no pipeline, this returns the immutable Collections.emptyList(), so callers
     * must not add to it. Otherwise it returns the pipeline's own list.
     */
    public List<DataflowPath> getPipelinePaths() {
        return (objectData != null && objectData.pipeline != null)
                ? objectData.getPipeline().getPaths()
                : Collections.emptyList();
    }

    public List<PipelineComponent> getPipelineComponents() {
        return (objectData != null && objectData.pipeline != null)
                ? objectData.getPipeline().getComponents()
                : Collections.emptyList();
    }

    /**
     * The XML property annotation sits on the setter as well, so deserialization binds the
     * namespaced Executables element through this method.
     */
    @JacksonXmlProperty(localName = "Executables", namespace = "www.microsoft.com/SqlServer/Dts")
    public void setExecutables(List<SsisPackageExecutable> executables) {
        this.executables = executables;
    }

    @JacksonXmlProperty(localName = "ObjectData", namespace = "www.microsoft.com/SqlServer/Dts")
    public void setObjectData(ExecutableObjectData objectData) {
        this.objectData = objectData;
    }

    /**
     * The pipeline element is matched with no namespace, while SqlTaskData must be in the sqltask
     * namespace. An element in any other namespace is ignored, as are unknown elements.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class ExecutableObjectData {

        @JacksonXmlProperty(localName = "pipeline")
        private Pipeline pipeline;

        @JacksonXmlProperty(localName = "SqlTaskData", namespace = "www.microsoft.com/sqlserver/dts/tasks/sqltask")
        private SqlTaskData sqlTaskData;

        public Pipeline getPipeline() {
            return pipeline;
        }

        public SqlTaskData getSqlTaskData() {
            return sqlTaskData;
        }

        @JacksonXmlProperty(localName = "pipeline")
        public void setPipeline(Pipeline pipeline) {
            this.pipeline = pipeline;
        }

        @JacksonXmlProperty(localName = "SqlTaskData", namespace = "www.microsoft.com/sqlserver/dts/tasks/sqltask")
        public void setSqlTaskData(SqlTaskData sqlTaskData) {
            this.sqlTaskData = sqlTaskData;
        }
    }

    /**
     * Connection holds a reference that can include curly braces. The executable strips them when
     * it exposes the reference.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class SqlTaskData {

        @JacksonXmlProperty(localName = "Connection", namespace = "www.microsoft.com/sqlserver/dts/tasks/sqltask")
        private String connectionDtsId;

        @JacksonXmlProperty(localName = "SqlStatementSource", namespace = "www.microsoft.com/sqlserver/dts/tasks/sqltask")
        private String statementSource;

        public String getConnectionDtsId() {
            return connectionDtsId;
        }

        public String getStatementSource() {
            return statementSource;
        }

        @JacksonXmlProperty(localName = "Connection", namespace = "www.microsoft.com/sqlserver/dts/tasks/sqltask")
        public void setConnectionDtsId(String connectionDtsId) {
            this.connectionDtsId = connectionDtsId;
        }

        @JacksonXmlProperty(localName = "SqlStatementSource", namespace = "www.microsoft.com/sqlserver/dts/tasks/sqltask")
        public void setStatementSource(String statementSource) {
            this.statementSource = statementSource;
        }
    }

    /**
     * No XML names are set here, so paths and components bind under Jackson's default property
     * names.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class Pipeline {

        private List<DataflowPath> paths = new ArrayList<>();

        private List<PipelineComponent> components = new ArrayList<>();

        public List<DataflowPath> getPaths() {
            return paths;
        }

        public List<PipelineComponent> getComponents() {
            return components;
        }

        public void setPaths(List<DataflowPath> paths) {
            this.paths = paths;
        }

        public void setComponents(List<PipelineComponent> components) {
            this.components = components;
        }
    }

    /**
     * Version is stored as text but exposed as an Integer. Class id, connections, inputs and
     * outputs are plain lists and values filled in by Jackson.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class PipelineComponent extends DataflowTaskResource {

        private String componentClassID;

        private String version;

        private List<DataflowTaskConnection> connections = new ArrayList<>();
        
        private List<Input> inputs = new ArrayList<>();
        
        private List<Output> outputs = new ArrayList<>();

        /**
         * Parses on each call. Null stays null, and a value that is not an integer, such as "1.0",
         * makes Integer.parseInt throw NumberFormatException.
         */
        public Integer getVersion() {
               return version != null ? Integer.parseInt(version) : null;
        }
        public String getComponentClassID() {
            return componentClassID;
        }

        public List<DataflowTaskConnection> getConnections() {
            return connections;
        }
        
        public List<Input> getInputs() {
            return inputs;
        }

        public List<Output> getOutputs() {
            return outputs;
        }

        public void setComponentClassID(String componentClassID) {
            this.componentClassID = componentClassID;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setConnections(List<DataflowTaskConnection> connections) {
            this.connections = connections;
        }

        public void setInputs(List<Input> inputs) {
            this.inputs = inputs;
        }

        public void setOutputs(List<Output> outputs) {
            this.outputs = outputs;
        }
    }

    /**
     * Exposes its inputColumns as the lineage column list, so lineage code can treat inputs and
     * outputs the same way through SsisLineageEntity.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class Input extends DataflowTaskResource implements SsisLineageEntity {

        private List<ColumnDetail> inputColumns = new ArrayList<>();

        private List<ExternalMetadataColumn> externalMetadataColumns = new ArrayList<>();

        @Override
        public List<ColumnDetail> getLineageColumnList() {
            return inputColumns;
        }

        @Override
        public List<ExternalMetadataColumn> getExternalMetadataColumnList() {
            return externalMetadataColumns;
        }
        
        public List<ColumnDetail> getInputColumns() {
            return inputColumns;
        }

        public List<ExternalMetadataColumn> getExternalMetadataColumns() {
            return externalMetadataColumns;
        }

        public void setInputColumns(List<ColumnDetail> inputColumns) {
            this.inputColumns = inputColumns;
        }

        public void setExternalMetadataColumns(List<ExternalMetadataColumn> externalMetadataColumns) {
            this.externalMetadataColumns = externalMetadataColumns;
        }
    }

    /**
     * synchronousInputId holds the id of the input this output is tied to. The lineage list it
     * exposes is outputColumns.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class Output extends DataflowTaskResource implements SsisLineageEntity {

        private String synchronousInputId;

        private List<ColumnDetail> outputColumns = new ArrayList<>();

        private List<ExternalMetadataColumn> externalMetadataColumns = new ArrayList<>();

        @Override
        public List<ColumnDetail> getLineageColumnList() {
            return outputColumns;
        }

        @Override
        public List<ExternalMetadataColumn> getExternalMetadataColumnList() {
            return externalMetadataColumns;
        }

        public String getSynchronousInputId() {
            return synchronousInputId;
        }

        public List<ColumnDetail> getOutputColumns() {
            return outputColumns;
        }

        public List<ExternalMetadataColumn> getExternalMetadataColumns() {
            return externalMetadataColumns;
        }

        public void setSynchronousInputId(String synchronousInputId) {
            this.synchronousInputId = synchronousInputId;
        }

        public void setOutputColumns(List<ColumnDetail> outputColumns) {
            this.outputColumns = outputColumns;
        }

        public void setExternalMetadataColumns(List<ExternalMetadataColumn> externalMetadataColumns) {
            this.externalMetadataColumns = externalMetadataColumns;
        }
    }

    /**
     * Every attribute is held as a string and converted on demand. Equality ignores inherited
     * fields, but toString includes them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    @EqualsAndHashCode(callSuper = false)
    @ToString(callSuper = true)
    public static class ColumnDetail extends DataflowTaskResource {

        private String cachedDataType;

        private String cachedName;

        private String lineageId;

        private String dataType;

        private String length;

        private String mappedColumnId;

        private String specialFlags;

        private String externalMetadataColumnId;

        private String isSorted;

        private String hasSideEffects;

        private String errorOrTruncationOperation;

        private String errorRowDisposition;

        private String truncationRowDisposition;

        /**
         * Only a case-insensitive "true" gives true; null, "false" or any other text gives false.
         */
        public boolean isSorted() {
            return "true".equalsIgnoreCase(isSorted);
        }

        public boolean hasSideEffects() {
            return "true".equalsIgnoreCase(hasSideEffects);
        }

        /**
         * Same parsing rule as the component version: null gives null, and non-numeric text
         * throws.
         */
        public Integer getLength() {
            return length != null ? Integer.parseInt(length) : null;
        }

        /**
         * The cached name wins when present; the inherited name is only the fallback.
         */
        @Override
        public String getName() {
            return cachedName != null ? cachedName : name;
        }

        /**
         * Writes both fields, so after this call getName returns the name just set, even if a
         * different cached name was read from XML.
         */
        @Override
        public void setName(String name) {
            this.name = name;
            this.cachedName = name;
        }

        /**
         * Prefers the cached type and falls back to dataType. ColumnDatatype does the mapping to
         * the canonical form.
         */
        public String getCanonicalDatatype() {
            return cachedDataType != null
                    ? ColumnDatatype.getCanonicalDatatype(cachedDataType)
                    : ColumnDatatype.getCanonicalDatatype(dataType);
        }

        public ComponentProperty getPropertyOutputColumnLineageId() {
            return resetPropertyValue("OutputColumnLineageId");
        }

        /**
         * Checks the properties in a fixed priority order: InputColumnLineageID, then
         * SourceInputColumnLineageID, then AggregationColumnId, then SortColumnId. The first one
         * present wins, even if its value is null. Each lookup runs twice, once for the null check
         * and once for the value. This is stable because a value that has already been stripped no
         * longer starts with "#".
         */
        public String getColumnLineageIdInProperty() {
            if (getPropertyInputColumnLineageID() != null) {
                return getPropertyInputColumnLineageID().getValue();
            }
            if (getPropertySourceInputColumnLineageId() != null) {
                return getPropertySourceInputColumnLineageId().getValue();
            }
            if (getPropertyAggregationColumnId() != null) {
                return getPropertyAggregationColumnId().getValue();
            }
            if (getPropertySortColumnId() != null) {
                return getPropertySortColumnId().getValue();
            }
            return null;
        }

        private ComponentProperty getPropertySourceInputColumnLineageId() {
            return resetPropertyValue("SourceInputColumnLineageID");
        }

        private ComponentProperty getPropertySortColumnId() {
            return resetPropertyValue("SortColumnId");
        }

        private ComponentProperty getPropertyInputColumnLineageID() {
            return resetPropertyValue("InputColumnLineageID");
        }

        private ComponentProperty getPropertyAggregationColumnId() {
            return resetPropertyValue("AggregationColumnId");
        }
      
        /**
         * Unlike the lineage lookups, this returns the matching property with its value untouched.
         */
        public ComponentProperty getPropertyCopyFromReferenceColumn() {
            return getProperties().stream()
                    .filter(p -> p.getName().equalsIgnoreCase("CopyFromReferenceColumn"))
                    .findFirst().orElse(null);
        }

        // Finds the named property and rewrites a "#"-prefixed value to the bare id without curly braces.
        private ComponentProperty resetPropertyValue(String propertyName) {
            // Names are matched case-insensitively. Only the first matching property is used.
            var property = getProperties().stream()
                    .filter(p -> p.getName().equalsIgnoreCase(propertyName))
                    .findFirst().orElse(null);
            if (property != null) {
                String propertyValue = property.getValue();
                // For example, "#{ABC}" loses the "#" to give "{ABC}", and the braces are then
                // removed. A second call sees a value with no leading "#" and leaves it as it is.
                if (propertyValue != null && propertyValue.startsWith("#")) {
                    propertyValue = SsisExecutableResource.removeEnclosingCurlyBraces(propertyValue.substring(1));
                }
                // The value is written back even when nothing changed, so this lookup always
                // mutates the shared property object.
                property.setValue(propertyValue);
            }
            return property;
        }

        /**
         * Copies field by field into a new instance. The properties list is passed as the same
         * object, so resetPropertyValue on the copy also rewrites the source column's properties.
         */
        public static ColumnDetail copy(ColumnDetail columnDetail) {
            ColumnDetail newColumnDetail = new ColumnDetail();
            newColumnDetail.setCachedDataType(columnDetail.cachedDataType);
            newColumnDetail.setCachedName(columnDetail.cachedName);
            newColumnDetail.setLineageId(columnDetail.lineageId);
            newColumnDetail.setDataType(columnDetail.dataType);
            newColumnDetail.setLength(columnDetail.length);
            newColumnDetail.setSpecialFlags(columnDetail.specialFlags);
            newColumnDetail.setExternalMetadataColumnId(columnDetail.externalMetadataColumnId);
            newColumnDetail.setIsSorted(columnDetail.isSorted);
            newColumnDetail.setHasSideEffects(columnDetail.hasSideEffects);
            newColumnDetail.setErrorOrTruncationOperation(columnDetail.errorOrTruncationOperation);
            newColumnDetail.setErrorRowDisposition(columnDetail.errorRowDisposition);
            newColumnDetail.setTruncationRowDisposition(columnDetail.truncationRowDisposition);
            // setName writes cachedName too, and it runs after the cached name was copied. With
            // name "A" and cachedName "B", the copy ends up with cachedName "A".
            if (columnDetail.name != null) {
                newColumnDetail.setName(columnDetail.name);
            }
            newColumnDetail.setDescription(columnDetail.description);
            newColumnDetail.setProperties(columnDetail.properties);
            newColumnDetail.setMappedColumnId(columnDetail.mappedColumnId);
            return newColumnDetail;
        }
    }

    /**
     * Records a path's reference id and name, plus the ids at its start and end. It has no XML
     * annotations or unknown-property setting, so it binds by Jackson's default names.
     */
    @Data
    public static class DataflowPath {

        private String refId;

        private String endId;

        private String startId;

        private String name;

        public String getRefId() {
            return refId;
        }

        public String getEndId() {
            return endId;
        }

        public String getStartId() {
            return startId;
        }

        public String getName() {
            return name;
        }

        public void setRefId(String refId) {
            this.refId = refId;
        }

        public void setEndId(String endId) {
            this.endId = endId;
        }

        public void setStartId(String startId) {
            this.startId = startId;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
