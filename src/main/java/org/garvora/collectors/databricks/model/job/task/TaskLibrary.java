/*
 * One entry of a task's libraries list. The library kind and a detail string both come from
 * whichever key is set, and JsonAutoDetect lets Jackson fill the private fields, which have no
 * setters or getters.
 */
package org.garvora.collectors.databricks.model.job.task;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Map;

import org.apache.jena.rdf.model.Resource;
import org.garvora.DatabricksKosTerms;

/**
 * A library a task installs; exactly one of its keys is set.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TaskLibrary {
    private String jar;
    private String egg;
    private String whl;
    private Map<String, String> pypi;
    private Map<String, String> maven;
    private Map<String, String> cran;
    private String requirements;

    public Resource getResourceType() {
        // Keys are tried in a fixed order; the result is null when none of them is set.
        return jar != null ? DatabricksKosTerms.DATABRICKS_LIBRARY_TYPE_JAR
                : egg != null ? DatabricksKosTerms.DATABRICKS_LIBRARY_TYPE_EGG
                : whl != null ? DatabricksKosTerms.DATABRICKS_LIBRARY_TYPE_WHL
                : pypi != null ? DatabricksKosTerms.DATABRICKS_LIBRARY_TYPE_PYPI
                : maven != null ? DatabricksKosTerms.DATABRICKS_LIBRARY_TYPE_MAVEN
                : cran != null ? DatabricksKosTerms.DATABRICKS_LIBRARY_TYPE_CRAN
                : requirements != null ? DatabricksKosTerms.DATABRICKS_LIBRARY_TYPE_REQUIREMENTS
                : null;
    }

    /**
     * The library's URI, package or coordinates.
     */
    public String getDetails() {
        // Uses the same order as getResourceType. Map kinds read one key, so maven {coordinates:
        // g:a:v} gives g:a:v, and a missing key gives null.
        return jar != null ? jar
                : egg != null ? egg
                : whl != null ? whl
                : pypi != null ? pypi.get("package")
                : maven != null ? maven.get("coordinates")
                : cran != null ? cran.get("package")
                : requirements;
    }
}
