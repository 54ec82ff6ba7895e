/*
 * Binds a SalesforceObject to a model and IRI under the SalesforceObject term. validate runs one
 * checkDatatype call for hasField, throws a KosValidationException if it fails, and otherwise
 * returns this.
 */
package org.garvora.salesforce;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosValidationException;
import org.garvora.SalesforceKosTerms;

public class SalesforceObjectImpl extends KosStatefulResourceGenerator.Impl implements SalesforceObject {

	public SalesforceObjectImpl(Model model, String iri) {
		super(model, iri, SalesforceKosTerms.SalesforceObject);
	}

	@Override
	public SalesforceObject validate() throws KosValidationException {
		boolean valid = true;
		List<String> errors = new ArrayList<>();
		// The expected type passed here is the SalesforceField class term rather than an XML
		// Schema datatype, matching the parameter type of hasField.
		valid = valid && checkDatatype("https://open-kos.org/ext/kos-salesforce/hasField", "https://open-kos.org/ext/kos-salesforce/SalesforceField", errors);
		if (!valid){
			throw new KosValidationException(errors);
		}
		return this;
	}

}
