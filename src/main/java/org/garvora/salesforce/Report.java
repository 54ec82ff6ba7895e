/*
 * Adds to the generator a reportType setter, which writes a string literal through setLiteral and
 * casts the result to Report so further Report calls can chain.
 */
package org.garvora.salesforce;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SalesforceKosTerms;
import org.garvora.kos.AnalyticalResource;
import org.garvora.kos.Resource;

public interface Report extends KosStatefulResourceGenerator, AnalyticalResource, Resource {
	public default Report reportType(String literal){
		return (Report) this.setLiteral(SalesforceKosTerms.reportType, literal);
	}
}
