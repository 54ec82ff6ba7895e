/*
 * Builds Dashboard nodes. validate checks that hasDashboardType matches DashboardType and throws
 * with the collected messages when it does not.
 */
package org.garvora.salesforce;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosValidationException;
import org.garvora.SalesforceKosTerms;

public class DashboardImpl extends KosStatefulResourceGenerator.Impl implements Dashboard {

	public DashboardImpl(Model model, String iri) {
		super(model, iri, SalesforceKosTerms.Dashboard);
	}

	@Override
	public Dashboard validate() throws KosValidationException {
		boolean valid = true;
		List<String> errors = new ArrayList<>();
		// With a single check, starting from true and applying && gives the same result as testing
		// that check directly; further checks added below would be skipped after a failure.
		valid = valid && checkDatatype("https://open-kos.org/ext/kos-salesforce/hasDashboardType", "https://open-kos.org/ext/kos-salesforce/DashboardType", errors);
		if (!valid){
			throw new KosValidationException(errors);
		}
		return this;
	}

}
