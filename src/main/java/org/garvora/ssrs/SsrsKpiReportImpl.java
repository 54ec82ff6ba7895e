/*
 * Concrete SsrsKpiReport: the base class receives the model, IRI and SsrsKpiReport class term.
 */
package org.garvora.ssrs;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SSRSKosTerms;

public class SsrsKpiReportImpl extends KosStatefulResourceGenerator.Impl implements SsrsKpiReport {

	public SsrsKpiReportImpl(Model model, String iri) {
		super(model, iri, SSRSKosTerms.SsrsKpiReport);
	}
}
