/*
 * Adds fluent formula setters to a field, storing each value as a literal through setLiteral and
 * returning the field for chaining. The iterable overload stores one literal per element.
 */
package org.garvora.salesforce;

import java.util.function.Supplier;

import org.apache.jena.rdf.model.Literal;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SalesforceKosTerms;
import org.garvora.kos.Resource;

public interface CalculatedField extends KosStatefulResourceGenerator, SalesforceField, SalesforceResource, Resource {
	public default CalculatedField formula(String literal){
		return (CalculatedField) this.setLiteral(SalesforceKosTerms.formula, literal);
	}

	public default CalculatedField formula(Literal literal){
		return (CalculatedField) this.setLiteral(SalesforceKosTerms.formula, literal);
	}

	public default CalculatedField formula(Iterable literals){
		literals.forEach((lit) -> this.setLiteral(SalesforceKosTerms.formula, lit));
		return this;
	}

	/**
	 * Every Throwable from get or setLiteral is swallowed, so a supplier whose get throws adds no
	 * formula and the caller sees no error.
	 */
	public default CalculatedField formula(Supplier supplier){
		try {
			this.setLiteral(SalesforceKosTerms.formula, supplier.get());
		} catch (NullPointerException e) {
			// failed at .get(), ignoring
		} catch (Throwable e){
			// any other failure is ignored as well
		}
		return this;
	}
}
