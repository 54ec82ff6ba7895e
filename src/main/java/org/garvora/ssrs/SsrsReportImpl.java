/*
 * Concrete report: a stateful resource generator over a Jena model and an IRI, created with the
 * SSRS report type.
 */
package org.garvora.ssrs;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SSRSKosTerms;

public class SsrsReportImpl extends KosStatefulResourceGenerator.Impl implements SsrsReport {

	public SsrsReportImpl(Model model, String iri) {
		super(model, iri, SSRSKosTerms.SsrsReport);
	}
}
