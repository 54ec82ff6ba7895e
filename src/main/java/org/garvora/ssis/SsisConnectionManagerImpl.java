/*
 * Concrete SsisConnectionManager, created in a model at an IRI and typed by the
 * SsisConnectionManager term.
 */
package org.garvora.ssis;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;

public class SsisConnectionManagerImpl extends KosStatefulResourceGenerator.Impl implements SsisConnectionManager {

	public SsisConnectionManagerImpl(Model model, String iri) {
		super(model, iri, SsisKosTerms.SsisConnectionManager);
	}
}
