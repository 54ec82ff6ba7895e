/*
 * Concrete SsisFolder: the constructor hands the model, IRI and SsisFolder class term to the base.
 */
package org.garvora.ssis;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;

public class SsisFolderImpl extends KosStatefulResourceGenerator.Impl implements SsisFolder {

	public SsisFolderImpl(Model model, String iri) {
		super(model, iri, SsisKosTerms.SsisFolder);
	}
}
