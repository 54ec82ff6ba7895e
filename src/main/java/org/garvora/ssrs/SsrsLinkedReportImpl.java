/*
 * Concrete SsrsLinkedReport, built over a model and IRI under the SsrsLinkedReport class term.
 */
package org.garvora.ssrs;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SSRSKosTerms;

public class SsrsLinkedReportImpl extends KosStatefulResourceGenerator.Impl implements SsrsLinkedReport {

	public SsrsLinkedReportImpl(Model model, String iri) {
		super(model, iri, SSRSKosTerms.SsrsLinkedReport);
	}
}
