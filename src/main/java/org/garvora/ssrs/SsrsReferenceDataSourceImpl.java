/*
 * Concrete SsrsReferenceDataSource: the constructor forwards the model, IRI and
 * SsrsReferenceDataSource class term to the base.
 */
package org.garvora.ssrs;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SSRSKosTerms;

public class SsrsReferenceDataSourceImpl extends KosStatefulResourceGenerator.Impl implements SsrsReferenceDataSource {

	public SsrsReferenceDataSourceImpl(Model model, String iri) {
		super(model, iri, SSRSKosTerms.SsrsReferenceDataSource);
	}
}
