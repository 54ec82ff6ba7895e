/*
 * Concrete SsisParameter, built over a model and IRI under the SsisParameter class term.
 */
package org.garvora.ssis;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;

public class SsisParameterImpl extends KosStatefulResourceGenerator.Impl implements SsisParameter {

	public SsisParameterImpl(Model model, String iri) {
		super(model, iri, SsisKosTerms.SsisParameter);
	}
}
