/*
 * Concrete SsisColumn: the constructor passes the model, IRI and SsisColumn class term to the
 * base.
 */
package org.garvora.ssis;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;

public class SsisColumnImpl extends KosStatefulResourceGenerator.Impl implements SsisColumn {

	public SsisColumnImpl(Model model, String iri) {
		super(model, iri, SsisKosTerms.SsisColumn);
	}
}
