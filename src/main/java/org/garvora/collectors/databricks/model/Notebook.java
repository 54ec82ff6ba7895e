/*
 * Workspace notebook entry; its language maps onto an enum that carries the vocabulary resource
 * for that language.
 */
package org.garvora.collectors.databricks.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.jena.rdf.model.Resource;
import org.garvora.DatabricksKosTerms;

@Getter
public class Notebook extends AbstractWorkSpaceObject {
    /**
     * Null when the language is absent, or when the enum lacks it, given the API mapper's
     * unknown-enum setting.
     */
    private Language language;

    @Getter
    @RequiredArgsConstructor
    public enum Language {
        PYTHON(DatabricksKosTerms.DATABRICKS_NOTEBOOK_LANGUAGE_PYTHON),
        SCALA(DatabricksKosTerms.DATABRICKS_NOTEBOOK_LANGUAGE_SCALA),
        SQL(DatabricksKosTerms.DATABRICKS_NOTEBOOK_LANGUAGE_SQL),
        R(DatabricksKosTerms.DATABRICKS_NOTEBOOK_LANGUAGE_R);

        private final Resource resource;
    }
}
