/*
 * Concrete SsisDataFlowComponent, built over a model and IRI under the SsisDataFlowComponent class
 * term.
 */
package org.garvora.ssis;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;

public class SsisDataFlowComponentImpl extends KosStatefulResourceGenerator.Impl implements SsisDataFlowComponent {

	public SsisDataFlowComponentImpl(Model model, String iri) {
		super(model, iri, SsisKosTerms.SsisDataFlowComponent);
	}
}
