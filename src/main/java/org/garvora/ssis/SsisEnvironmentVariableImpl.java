/*
 * Concrete SsisEnvironmentVariable: the base class receives the model, IRI and
 * SsisEnvironmentVariable class term.
 */
package org.garvora.ssis;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;

public class SsisEnvironmentVariableImpl extends KosStatefulResourceGenerator.Impl implements SsisEnvironmentVariable {

	public SsisEnvironmentVariableImpl(Model model, String iri) {
		super(model, iri, SsisKosTerms.SsisEnvironmentVariable);
	}
}
