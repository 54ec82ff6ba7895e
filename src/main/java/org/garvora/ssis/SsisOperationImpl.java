/*
 * Concrete SsisOperation, created in a model at an IRI and typed by the SsisOperation class term.
 */
package org.garvora.ssis;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;

public class SsisOperationImpl extends KosStatefulResourceGenerator.Impl implements SsisOperation {

	public SsisOperationImpl(Model model, String iri) {
		super(model, iri, SsisKosTerms.SsisOperation);
	}
}
