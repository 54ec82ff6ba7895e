/*
 * Concrete PbirsPowerBIReport: the base class receives the model, IRI and PbirsPowerBIReport class
 * term.
 */
package org.garvora.ssrs;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SSRSKosTerms;

public class PbirsPowerBIReportImpl extends KosStatefulResourceGenerator.Impl implements PbirsPowerBIReport {

	public PbirsPowerBIReportImpl(Model model, String iri) {
		super(model, iri, SSRSKosTerms.PbirsPowerBIReport);
	}
}
