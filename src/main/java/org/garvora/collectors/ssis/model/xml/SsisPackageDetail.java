package org.garvora.collectors.ssis.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@JacksonXmlRootElement(localName = "Executable", namespace = "www.microsoft.com/SqlServer/Dts")
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class SsisPackageDetail extends SsisExecutableResource {
    @JacksonXmlProperty(localName = "CreatorComputerName", namespace = "www.microsoft.com/SqlServer/Dts")
    private String creatorComputerName;
    @JacksonXmlProperty(localName = "CreatorName", namespace = "www.microsoft.com/SqlServer/Dts")
    private String creatorName;
    @JacksonXmlProperty(localName = "VersionGUID", namespace = "www.microsoft.com/SqlServer/Dts")
    private String versionGuid;
    @JacksonXmlProperty(localName = "Property", namespace = "www.microsoft.com/SqlServer/Dts")
    private Property property;
    @JacksonXmlProperty(localName = "Executables", namespace = "www.microsoft.com/SqlServer/Dts")
    private List<SsisPackageExecutable> executables = new ArrayList<>();
    @JacksonXmlProperty(localName = "ConnectionManagers", namespace = "www.microsoft.com/SqlServer/Dts")
    private List<ConnectionManager> connectionManagers = new ArrayList<>();
    @JacksonXmlProperty(localName = "PrecedenceConstraints", namespace = "www.microsoft.com/SqlServer/Dts")
    private List<PrecedenceConstraint> precedenceConstraints = new ArrayList<>();

    /**
     * Replaces the Lombok getter so readers get the stored value passed through the inherited
     * removeEnclosingCurlyBraces helper, while the field keeps the text exactly as it was read.
     */
    public String getVersionGuid() {
        return removeEnclosingCurlyBraces(versionGuid);
    }

    /**
     * Annotated so Jackson binds the VersionGUID element to this setter, keeping the hand-written
     * accessor pair tied to the same XML name as the field.
     */
    @JacksonXmlProperty(localName = "VersionGUID", namespace = "www.microsoft.com/SqlServer/Dts")
    public void setVersionGuid(String versionGuid) {
        this.versionGuid = versionGuid;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class Property {
        @JacksonXmlProperty(localName = "Name", namespace = "www.microsoft.com/SqlServer/Dts")
        private String name;
        /**
         * Takes the element's text content, while name is filled from the Name property.
         */
        @JacksonXmlText
        private String value;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class PrecedenceConstraint {
        @JacksonXmlProperty(localName = "refId", namespace = "www.microsoft.com/SqlServer/Dts")
        private String refId;
        @JacksonXmlProperty(localName = "CreationName", namespace = "www.microsoft.com/SqlServer/Dts")
        private String creationName;
        @JacksonXmlProperty(localName = "DTSID", namespace = "www.microsoft.com/SqlServer/Dts")
        private String dtsId;
        /**
         * From and To stay as the raw strings read from the XML, and nothing in this class links
         * them to entries of the executables list.
         */
        @JacksonXmlProperty(localName = "From", namespace = "www.microsoft.com/SqlServer/Dts")
        private String fromExecutable;
        @JacksonXmlProperty(localName = "LogicalAnd", namespace = "www.microsoft.com/SqlServer/Dts")
        private String logicalAnd;
        @JacksonXmlProperty(localName = "ObjectName", namespace = "www.microsoft.com/SqlServer/Dts")
        private String objectName;
        @JacksonXmlProperty(localName = "To", namespace = "www.microsoft.com/SqlServer/Dts")
        private String toExecutable;
    }
}
