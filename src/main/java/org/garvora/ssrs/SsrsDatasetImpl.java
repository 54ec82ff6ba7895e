/*
 * Concrete SsrsDataset: the constructor passes the model, IRI and SsrsDataset class term to the
 * base.
 */
package org.garvora.ssrs;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SSRSKosTerms;

public class SsrsDatasetImpl extends KosStatefulResourceGenerator.Impl implements SsrsDataset {

	public SsrsDatasetImpl(Model model, String iri) {
		super(model, iri, SSRSKosTerms.SsrsDataset);
	}
}
