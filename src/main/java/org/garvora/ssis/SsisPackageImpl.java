/*
 * Concrete SsisPackage: the base class receives the model, IRI and SsisPackage class term.
 */
package org.garvora.ssis;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;

public class SsisPackageImpl extends KosStatefulResourceGenerator.Impl implements SsisPackage {

	public SsisPackageImpl(Model model, String iri) {
		super(model, iri, SsisKosTerms.SsisPackage);
	}
}
