/*
 * Offers chainable setters for a field resource. defaultValue stores a String literal and length
 * stores an Integer literal, each through setLiteral, with the result cast to SalesforceField.
 */
package org.garvora.salesforce;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SalesforceKosTerms;
import org.garvora.kos.Resource;

public interface SalesforceField extends KosStatefulResourceGenerator, SalesforceResource, Resource {
	public default SalesforceField defaultValue(String literal){
		return (SalesforceField) this.setLiteral(SalesforceKosTerms.defaultValue, literal);
	}

	public default SalesforceField length(Integer literal){
		return (SalesforceField) this.setLiteral(SalesforceKosTerms.length, literal);
	}
}
