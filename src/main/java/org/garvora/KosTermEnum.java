/*
 * Lets setReference accept an enum constant, linking to the Resource that getTerm returns.
 */
package org.garvora;

import org.apache.jena.rdf.model.Resource;

/**
 * Implemented by the enums of the generated vocabularies; each constant stands for one individual.
 */
public interface KosTermEnum {

    Resource getTerm();
}
