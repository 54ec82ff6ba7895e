/*
 * Concrete SsisProject: the constructor forwards the model, IRI and SsisProject class term to the
 * base.
 */
package org.garvora.ssis;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;

public class SsisProjectImpl extends KosStatefulResourceGenerator.Impl implements SsisProject {

	public SsisProjectImpl(Model model, String iri) {
		super(model, iri, SsisKosTerms.SsisProject);
	}
}
