/*
 * Binds the XML shared by pipeline components, inputs, outputs and columns, and answers property
 * lookups over the bound property list. Every lookup goes through getNonBlankProperty, so a
 * property that is present but blank counts as absent. Lookup reference columns are parsed from
 * the property's embedded XML with SsisUtil.parseXmlData, and a parse failure becomes a warning
 * with an empty result.
 */
package org.garvora.collectors.ssis.model.xml;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;
import lombok.Data;
import org.garvora.collectors.ssis.SsisUtil;
import org.garvora.events.EventReporter;

/**
 * The attributes and properties shared by pipeline components, inputs, outputs and columns.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataflowTaskResource {
    protected String refId;
    protected String name;
    protected String description;
    /**
     * Starts empty so the lookups still work when the element has no properties.
     */
    protected List<ComponentProperty> properties = new ArrayList<>();

    /**
     * The XML Source's file; null when it reads its data from a variable.
     */
    public ComponentProperty getPropertyXMLData() {
        return getNonBlankProperty("XMLData");
    }

    /**
     * The table a source or destination reads or writes, e.g. "[dbo].[Customers]"; null in SQL
     * command mode.
     */
    public ComponentProperty getPropertyContainingTableDetails() {
        // Tries the names in this order and keeps the first non-blank one, so OpenRowset wins over
        // TableOrViewName and TableName.
        return Stream.of("OpenRowset", "TableOrViewName", "TableName")
                .map(this::getNonBlankProperty).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * The reference columns of a Lookup, read from its ReferenceMetadataXml property.
     */
    public List<ExternalMetadataColumn> getPropertyReferenceMetadataColumns(EventReporter eventReporter) {
        ComponentProperty property = getNonBlankProperty("ReferenceMetadataXml");
        if (property != null) {
            try {
                // The property value is itself XML text, so it is encoded as UTF-8 bytes and
                // parsed a second time.
                return SsisUtil.parseXmlData(property.getValue().getBytes(StandardCharsets.UTF_8), ReferenceMetadata.class).getReferenceColumns();
            } catch (Exception e) {
                SsisUtil.reportWarning("Failed to read the reference columns of " + name, e, eventReporter);
            }
        }
        // A missing property and a failed parse both end here, with an empty list.
        return new ArrayList<>();
    }

    public ExternalMetadataColumn getExternalReferenceMetadataColumnByName(String columnName, EventReporter eventReporter) {
        // Parses the property again on every call; names compare exactly, case included, and no
        // match gives null.
        return getPropertyReferenceMetadataColumns(eventReporter).stream()
                .filter(column -> Objects.equals(columnName, column.getName())).findFirst().orElse(null);
    }

    private ComponentProperty getNonBlankProperty(String propertyName) {
        // Names compare ignoring case; the first property in document order with a non-blank value
        // wins.
        return properties.stream()
                .filter(p -> propertyName.equalsIgnoreCase(p.getName()) && p.getValue() != null && !p.getValue().isBlank())
                .findFirst().orElse(null);
    }

    /**
     * {@code <property name="OpenRowset" dataType="System.String">[dbo].[Customers]</property>}
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ComponentProperty {
        @JacksonXmlProperty(isAttribute = true)
        private String name;
        @JacksonXmlText
        private String value;
    }

    /**
     * {@code <externalMetadataColumn refId=".." name="Name" dataType="wstr" length="50"/>}, and a
     * Lookup's {@code <referenceColumn name="Id" dataType="DT_I4"/>}.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ExternalMetadataColumn implements SsisGenericColumn {
        private String refId;
        private String name;
        private String dataType;
        private String length;

        @Override
        public String getCanonicalDatatype() {
            return ColumnDatatype.getCanonicalDatatype(dataType);
        }

        @Override
        public Integer getMaximumLength() {
            // length must be numeric when present, or parseInt throws NumberFormatException.
            return length != null ? Integer.parseInt(length) : null;
        }
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class ReferenceMetadata {
        /**
         * Starts empty, so a reference metadata document with no columns yields an empty list.
         */
        private List<ExternalMetadataColumn> referenceColumns = new ArrayList<>();
    }
}
