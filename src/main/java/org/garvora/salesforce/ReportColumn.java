/*
 * Gives a column resource one chainable setter: fullyQualifiedName writes a string literal through
 * setLiteral, and the result is cast back to ReportColumn.
 */
package org.garvora.salesforce;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SalesforceKosTerms;
import org.garvora.kos.Resource;

public interface ReportColumn extends KosStatefulResourceGenerator, Resource {
	public default ReportColumn fullyQualifiedName(String literal){
		return (ReportColumn) this.setLiteral(SalesforceKosTerms.fullyQualifiedName, literal);
	}
}
