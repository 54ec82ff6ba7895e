/*
 * Concrete SsisExecution, built over a model and IRI under the SsisExecution class term.
 */
package org.garvora.ssis;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;

public class SsisExecutionImpl extends KosStatefulResourceGenerator.Impl implements SsisExecution {

	public SsisExecutionImpl(Model model, String iri) {
		super(model, iri, SsisKosTerms.SsisExecution);
	}
}
