/*
 * Fluent setters that record which values a picklist field allows, each one writing through
 * setReference with the allowsValue term. A value may be given as a PicklistValue, a Jena
 * resource, a string, an iterable or a supplier, and every overload returns the field for
 * chaining.
 */
package org.garvora.salesforce;

import java.util.function.Supplier;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SalesforceKosTerms;
import org.garvora.kos.Resource;

public interface PicklistField extends KosStatefulResourceGenerator, SalesforceField, SalesforceResource, Resource  {
	public default PicklistField allowsValue(PicklistValue reference){
		return (PicklistField) this.setReference(SalesforceKosTerms.allowsValue, reference);
	}

	public default PicklistField allowsValue(org.apache.jena.rdf.model.Resource reference){
		return (PicklistField) this.setReference(SalesforceKosTerms.allowsValue, reference);
	}

	public default PicklistField allowsValue(String reference){
		return (PicklistField) this.setReference(SalesforceKosTerms.allowsValue, reference);
	}

	/**
	 * Adds one allowsValue link per element, so a whole set of values can be recorded at once.
	 */
	public default PicklistField allowsValue(Iterable references){
		references.forEach((ref) -> this.setReference(SalesforceKosTerms.allowsValue, ref));
		return this;
	}

	public default PicklistField allowsValue(Supplier supplier){
		try {
			this.setReference(SalesforceKosTerms.allowsValue, supplier.get());
		} catch (NullPointerException e) {
			// failed at .get(), ignoring
		}
		return this;
	}
}
