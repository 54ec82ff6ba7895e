/*
 * Concrete SsrsFolder, created in a model at an IRI and typed by the SsrsFolder class term.
 */
package org.garvora.ssrs;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SSRSKosTerms;

public class SsrsFolderImpl extends KosStatefulResourceGenerator.Impl implements SsrsFolder {

	public SsrsFolderImpl(Model model, String iri) {
		super(model, iri, SSRSKosTerms.SsrsFolder);
	}
}
