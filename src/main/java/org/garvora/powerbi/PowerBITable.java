/*
 * Fluent setters for a table's source expression and hidden flag, stored as literals through
 * setLiteral, and for its measures, stored as links through setReference. Each property has a
 * typed, a Jena, an iterable and a supplier overload, and measures also take a string. The two
 * literal supplier overloads swallow every Throwable, while the measure supplier swallows only
 * NullPointerException, and all setters return the table for chaining.
 */
package org.garvora.powerbi;

import java.util.function.Supplier;

import org.apache.jena.rdf.model.Literal;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.PowerBiKosTerms;
import org.garvora.kos.DataResource;
import org.garvora.kos.Resource;
import org.garvora.kos.Table;
import org.garvora.kos.TabularQueryResource;

public interface PowerBITable extends KosStatefulResourceGenerator, Table, TabularQueryResource, Resource, DataResource  {
	public default PowerBITable sourceExpression(String literal){
		return (PowerBITable) this.setLiteral(PowerBiKosTerms.sourceExpression, literal);
	}

	public default PowerBITable sourceExpression(Literal literal){
		return (PowerBITable) this.setLiteral(PowerBiKosTerms.sourceExpression, literal);
	}

	/**
	 * Each element is passed to setLiteral separately, so several expressions can be stored in one
	 * call; elements are not type-checked here.
	 */
	public default PowerBITable sourceExpression(Iterable literals){
		literals.forEach((lit) -> this.setLiteral(PowerBiKosTerms.sourceExpression, lit));
		return this;
	}

	/**
	 * Catching Throwable means any failure from get or setLiteral, errors included, is dropped
	 * silently and the table is returned as if the call succeeded.
	 */
	public default PowerBITable sourceExpression(Supplier supplier){
		try {
			this.setLiteral(PowerBiKosTerms.sourceExpression, supplier.get());
		} catch (NullPointerException e) {
			// failed at .get(), ignoring
		} catch (Throwable e){
			// any other failure is ignored as well
		}
		return this;
	}

	public default PowerBITable tableIsHidden(Boolean literal){
		return (PowerBITable) this.setLiteral(PowerBiKosTerms.tableIsHidden, literal);
	}

	public default PowerBITable tableIsHidden(Literal literal){
		return (PowerBITable) this.setLiteral(PowerBiKosTerms.tableIsHidden, literal);
	}

	public default PowerBITable tableIsHidden(Iterable literals){
		literals.forEach((lit) -> this.setLiteral(PowerBiKosTerms.tableIsHidden, lit));
		return this;
	}

	public default PowerBITable tableIsHidden(Supplier supplier){
		try {
			this.setLiteral(PowerBiKosTerms.tableIsHidden, supplier.get());
		} catch (NullPointerException e) {
			// failed at .get(), ignoring
		} catch (Throwable e){
			// any other failure is ignored as well
		}
		return this;
	}

	public default PowerBITable hasMeasure(PowerBIMeasure reference){
		return (PowerBITable) this.setReference(PowerBiKosTerms.hasMeasure, reference);
	}

	public default PowerBITable hasMeasure(org.apache.jena.rdf.model.Resource reference){
		return (PowerBITable) this.setReference(PowerBiKosTerms.hasMeasure, reference);
	}

	public default PowerBITable hasMeasure(String reference){
		return (PowerBITable) this.setReference(PowerBiKosTerms.hasMeasure, reference);
	}

	public default PowerBITable hasMeasure(Iterable references){
		references.forEach((ref) -> this.setReference(PowerBiKosTerms.hasMeasure, ref));
		return this;
	}

	/**
	 * Unlike the two literal supplier overloads above, only NullPointerException is caught, so
	 * other failures propagate to the caller.
	 */
	public default PowerBITable hasMeasure(Supplier supplier){
		try {
			this.setReference(PowerBiKosTerms.hasMeasure, supplier.get());
		} catch (NullPointerException e) {
			// failed at .get(), ignoring
		}
		return this;
	}
}
