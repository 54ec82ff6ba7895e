/*
 * Concrete table bound to a Jena model and IRI and typed as PowerBITable. validate checks each of
 * the three table properties against its expected class or XML Schema datatype, and throws
 * KosValidationException holding the collected messages if one fails.
 */
package org.garvora.powerbi;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosValidationException;
import org.garvora.PowerBiKosTerms;

public class PowerBITableImpl extends KosStatefulResourceGenerator.Impl implements PowerBITable {

	public PowerBITableImpl(Model model, String iri) {
		super(model, iri, PowerBiKosTerms.PowerBITable);
	}

	@Override
	public PowerBITable validate() throws KosValidationException {
		boolean valid = true;
		List<String> errors = new ArrayList<>();
		// The && short-circuits at the first failing check, so later properties go unchecked.
		valid = valid && checkDatatype("https://open-kos.org/ext/kos-powerbi/hasMeasure", "https://open-kos.org/ext/kos-powerbi/PowerBIMeasure", errors);
		valid = valid && checkDatatype("https://open-kos.org/ext/kos-powerbi/sourceExpression", "http://www.w3.org/2001/XMLSchema#string", errors);
		valid = valid && checkDatatype("https://open-kos.org/ext/kos-powerbi/tableIsHidden", "http://www.w3.org/2001/XMLSchema#boolean", errors);
		if (!valid){
			throw new KosValidationException(errors);
		}
		return this;
	}

}
