/*
 * Concrete SsisEnvironment, placed in a model at an IRI and typed by the SsisEnvironment class
 * term.
 */
package org.garvora.ssis;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;

public class SsisEnvironmentImpl extends KosStatefulResourceGenerator.Impl implements SsisEnvironment {

	public SsisEnvironmentImpl(Model model, String iri) {
		super(model, iri, SsisKosTerms.SsisEnvironment);
	}
}
