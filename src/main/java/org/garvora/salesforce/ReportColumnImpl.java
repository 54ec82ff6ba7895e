/*
 * Binds a ReportColumn to a Jena model and IRI by handing the ReportColumn class term to the base
 * constructor. validate checks that fullyQualifiedName values carry the XML Schema string
 * datatype, and throws when they do not.
 */
package org.garvora.salesforce;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosValidationException;
import org.garvora.SalesforceKosTerms;

public class ReportColumnImpl extends KosStatefulResourceGenerator.Impl implements ReportColumn {

	public ReportColumnImpl(Model model, String iri) {
		super(model, iri, SalesforceKosTerms.ReportColumn);
	}

	/**
	 * The errors list goes to checkDatatype and is the one the exception carries. On success the
	 * method returns this, so it can end a builder chain.
	 */
	@Override
	public ReportColumn validate() throws KosValidationException {
		boolean valid = true;
		List<String> errors = new ArrayList<>();
		valid = valid && checkDatatype("https://open-kos.org/ext/kos-salesforce/fullyQualifiedName", "http://www.w3.org/2001/XMLSchema#string", errors);
		if (!valid){
			throw new KosValidationException(errors);
		}
		return this;
	}

}
