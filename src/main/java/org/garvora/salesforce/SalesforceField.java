package org.garvora.salesforce;

import java.util.function.Supplier;

import org.apache.jena.rdf.model.Literal;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SalesforceKosTerms;
import org.garvora.kos.Resource;

public interface SalesforceField extends KosStatefulResourceGenerator, SalesforceResource, Resource {
	public default SalesforceField defaultValue(String literal){
		return (SalesforceField) this.setLiteral(SalesforceKosTerms.defaultValue, literal);
	}

	public default SalesforceField defaultValue(Literal literal){
		return (SalesforceField) this.setLiteral(SalesforceKosTerms.defaultValue, literal);
	}

	public default SalesforceField defaultValue(Iterable literals){
		literals.forEach((lit) -> this.setLiteral(SalesforceKosTerms.defaultValue, lit));
		return this;
	}

	public default SalesforceField defaultValue(Supplier supplier){
		try {
			this.setLiteral(SalesforceKosTerms.defaultValue, supplier.get());
		} catch (NullPointerException e) {
			// failed at .get(), ignoring
		} catch (Throwable e){
			// any other failure is ignored as well
		}
		return this;
	}

	public default SalesforceField length(Integer literal){
		return (SalesforceField) this.setLiteral(SalesforceKosTerms.length, literal);
	}

	public default SalesforceField length(Literal literal){
		return (SalesforceField) this.setLiteral(SalesforceKosTerms.length, literal);
	}

	public default SalesforceField length(Iterable literals){
		literals.forEach((lit) -> this.setLiteral(SalesforceKosTerms.length, lit));
		return this;
	}

	public default SalesforceField length(Supplier supplier){
		try {
			this.setLiteral(SalesforceKosTerms.length, supplier.get());
		} catch (NullPointerException e) {
			// failed at .get(), ignoring
		} catch (Throwable e){
			// any other failure is ignored as well
		}
		return this;
	}
}
