package org.garvora.salesforce;

import java.util.function.Supplier;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SalesforceKosTerms;
import org.garvora.kos.Resource;

public interface SalesforceObject extends KosStatefulResourceGenerator, SalesforceResource, Resource {
	public default SalesforceObject hasField(SalesforceField reference){
		return (SalesforceObject) this.setReference(SalesforceKosTerms.hasField, reference);
	}

	public default SalesforceObject hasField(org.apache.jena.rdf.model.Resource reference){
		return (SalesforceObject) this.setReference(SalesforceKosTerms.hasField, reference);
	}

	public default SalesforceObject hasField(String reference){
		return (SalesforceObject) this.setReference(SalesforceKosTerms.hasField, reference);
	}

	public default SalesforceObject hasField(Iterable references){
		references.forEach((ref) -> this.setReference(SalesforceKosTerms.hasField, ref));
		return this;
	}

	public default SalesforceObject hasField(Supplier supplier){
		try {
			this.setReference(SalesforceKosTerms.hasField, supplier.get());
		} catch (NullPointerException e) {
			// failed at .get(), ignoring
		}
		return this;
	}
}
