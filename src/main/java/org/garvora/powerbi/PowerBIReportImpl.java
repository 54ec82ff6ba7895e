/*
 * Concrete report bound to a Jena model and IRI and typed as PowerBIReport by the base
 * constructor. validate checks both report properties against their expected classes and throws
 * with the collected messages on failure.
 */
package org.garvora.powerbi;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosValidationException;
import org.garvora.PowerBiKosTerms;

public class PowerBIReportImpl extends KosStatefulResourceGenerator.Impl implements PowerBIReport {

	public PowerBIReportImpl(Model model, String iri) {
		super(model, iri, PowerBiKosTerms.PowerBIReport);
	}

	@Override
	public PowerBIReport validate() throws KosValidationException {
		boolean valid = true;
		List<String> errors = new ArrayList<>();
		// The && short-circuits, so once a check fails the next one is skipped and errors holds
		// only messages up to that point.
		valid = valid && checkDatatype("https://open-kos.org/ext/kos-powerbi/hasReportPage", "https://open-kos.org/ext/kos-powerbi/PowerBIReportPage", errors);
		valid = valid && checkDatatype("https://open-kos.org/ext/kos-powerbi/hasReportType", "https://open-kos.org/ext/kos-powerbi/PowerBIReportType", errors);
		if (!valid){
			throw new KosValidationException(errors);
		}
		return this;
	}

}
