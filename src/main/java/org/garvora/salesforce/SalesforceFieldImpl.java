/*
 * Binds a SalesforceField to a model and IRI under the SalesforceField term. validate checks
 * defaultValue against the XML Schema string type, then length against the XML Schema int type,
 * and throws with the gathered errors if either fails.
 */
package org.garvora.salesforce;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosValidationException;
import org.garvora.SalesforceKosTerms;

public class SalesforceFieldImpl extends KosStatefulResourceGenerator.Impl implements SalesforceField {

	public SalesforceFieldImpl(Model model, String iri) {
		super(model, iri, SalesforceKosTerms.SalesforceField);
	}

	@Override
	public SalesforceField validate() throws KosValidationException {
		boolean valid = true;
		List<String> errors = new ArrayList<>();
		valid = valid && checkDatatype("https://open-kos.org/ext/kos-salesforce/defaultValue", "http://www.w3.org/2001/XMLSchema#string", errors);
		// Because && short-circuits, this check runs only when the defaultValue check passed.
		// After a defaultValue failure, length is never examined and none of its problems reach
		// the exception.
		valid = valid && checkDatatype("https://open-kos.org/ext/kos-salesforce/length", "http://www.w3.org/2001/XMLSchema#int", errors);
		if (!valid){
			throw new KosValidationException(errors);
		}
		return this;
	}

}
