/*
 * Fluent setters that link a field to the object it references through the referencesObject term,
 * delegating each overload to setReference and returning the field for chaining.
 */
package org.garvora.salesforce;

import java.util.function.Supplier;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SalesforceKosTerms;
import org.garvora.kos.Resource;

public interface ReferenceField extends KosStatefulResourceGenerator, SalesforceField, SalesforceResource, Resource {
	public default ReferenceField referencesObject(SalesforceObject reference){
		return (ReferenceField) this.setReference(SalesforceKosTerms.referencesObject, reference);
	}

	public default ReferenceField referencesObject(org.apache.jena.rdf.model.Resource reference){
		return (ReferenceField) this.setReference(SalesforceKosTerms.referencesObject, reference);
	}

	public default ReferenceField referencesObject(String reference){
		return (ReferenceField) this.setReference(SalesforceKosTerms.referencesObject, reference);
	}

	/**
	 * Each element is linked separately, so a single call can make a field point at several
	 * objects.
	 */
	public default ReferenceField referencesObject(Iterable references){
		references.forEach((ref) -> this.setReference(SalesforceKosTerms.referencesObject, ref));
		return this;
	}

	/**
	 * Only NullPointerException is caught, including one from a null supplier; other exceptions
	 * from get or setReference propagate to the caller.
	 */
	public default ReferenceField referencesObject(Supplier supplier){
		try {
			this.setReference(SalesforceKosTerms.referencesObject, supplier.get());
		} catch (NullPointerException e) {
			// failed at .get(), ignoring
		}
		return this;
	}
}
