/*
 * Concrete SsrsDataSource, built over a model and IRI under the SsrsDataSource class term.
 */
package org.garvora.ssrs;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SSRSKosTerms;

public class SsrsDataSourceImpl extends KosStatefulResourceGenerator.Impl implements SsrsDataSource {

	public SsrsDataSourceImpl(Model model, String iri) {
		super(model, iri, SSRSKosTerms.SsrsDataSource);
	}
}
