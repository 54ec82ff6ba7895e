/*
 * Concrete reference dataset: a stateful resource generator over a Jena model and an IRI, created
 * with the SSRS reference dataset type.
 */
package org.garvora.ssrs;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SSRSKosTerms;

public class SsrsReferenceDatasetImpl extends KosStatefulResourceGenerator.Impl implements SsrsReferenceDataset {

	public SsrsReferenceDatasetImpl(Model model, String iri) {
		super(model, iri, SSRSKosTerms.SsrsReferenceDataset);
	}
}
