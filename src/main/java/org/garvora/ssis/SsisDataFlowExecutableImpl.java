/*
 * Concrete SsisDataFlowExecutable: the constructor forwards the model, IRI and
 * SsisDataFlowExecutable class term to the base.
 */
package org.garvora.ssis;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;

public class SsisDataFlowExecutableImpl extends KosStatefulResourceGenerator.Impl implements SsisDataFlowExecutable {

	public SsisDataFlowExecutableImpl(Model model, String iri) {
		super(model, iri, SsisKosTerms.SsisDataFlowExecutable);
	}
}
