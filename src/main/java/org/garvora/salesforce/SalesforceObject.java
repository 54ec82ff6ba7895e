/*
 * Gives an object resource a single chainable link. hasField stores a reference to a
 * SalesforceField through setReference and returns the object typed as SalesforceObject.
 */
package org.garvora.salesforce;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SalesforceKosTerms;
import org.garvora.kos.Resource;

public interface SalesforceObject extends KosStatefulResourceGenerator, SalesforceResource, Resource {
	public default SalesforceObject hasField(SalesforceField reference){
		return (SalesforceObject) this.setReference(SalesforceKosTerms.hasField, reference);
	}
}
