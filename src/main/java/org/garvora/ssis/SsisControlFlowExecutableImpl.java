/*
 * Concrete SsisControlFlowExecutable: the base class receives the model, IRI and
 * SsisControlFlowExecutable class term.
 */
package org.garvora.ssis;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;

public class SsisControlFlowExecutableImpl extends KosStatefulResourceGenerator.Impl implements SsisControlFlowExecutable {

	public SsisControlFlowExecutableImpl(Model model, String iri) {
		super(model, iri, SsisKosTerms.SsisControlFlowExecutable);
	}
}
