/*
 * Concrete PbirsExcelWorkbook, placed in a model at an IRI and typed by the PbirsExcelWorkbook
 * class term.
 */
package org.garvora.ssrs;

import org.apache.jena.rdf.model.Model;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SSRSKosTerms;

public class PbirsExcelWorkbookImpl extends KosStatefulResourceGenerator.Impl implements PbirsExcelWorkbook {

	public PbirsExcelWorkbookImpl(Model model, String iri) {
		super(model, iri, SSRSKosTerms.PbirsExcelWorkbook);
	}
}
