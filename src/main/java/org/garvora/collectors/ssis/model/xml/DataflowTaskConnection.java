/*
 * Binds a pipeline component's connection element to a Lombok data class; XML content that has no
 * field here is ignored.
 */
package org.garvora.collectors.ssis.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * A pipeline component's connection. For a project connection manager the manager id is
 * "{GUID}:external"; for a package one it is the manager's ref id.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataflowTaskConnection {
    private String refId;
    private String name;
    private String description;
    private String connectionManagerID;
    private String connectionManagerRefId;
}
