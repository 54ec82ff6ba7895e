/*
 * Jackson reads object_type to pick Notebook for NOTEBOOK, Folder for DIRECTORY, and Other for any
 * other or missing value. visible = true also keeps the value in objectType, which reads null for
 * a kind that DatabricksObjectType lacks under the API mapper.
 */
package org.garvora.collectors.databricks.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Getter;

import org.garvora.collectors.databricks.DatabricksObjectType;

/**
 * An entry of a workspace folder listing; its object_type picks the subclass.
 */
@Getter
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "object_type", visible = true, defaultImpl = AbstractWorkSpaceObject.Other.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = Notebook.class, name = "NOTEBOOK"),
        @JsonSubTypes.Type(value = Folder.class, name = "DIRECTORY")
})
public abstract class AbstractWorkSpaceObject {
    private String objectId;
    private String path;
    private DatabricksObjectType objectType;

    /**
     * Libraries, files, repos and dashboards: listed, but not catalogued.
     */
    public static class Other extends AbstractWorkSpaceObject {
    }
}
