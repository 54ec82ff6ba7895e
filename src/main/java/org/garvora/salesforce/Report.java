package org.garvora.salesforce;

import java.util.function.Supplier;

import org.apache.jena.rdf.model.Literal;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SalesforceKosTerms;
import org.garvora.kos.AnalyticalResource;
import org.garvora.kos.Resource;

public interface Report extends KosStatefulResourceGenerator, AnalyticalResource, Resource {
	public default Report reportType(String literal){
		return (Report) this.setLiteral(SalesforceKosTerms.reportType, literal);
	}

	public default Report reportType(Literal literal){
		return (Report) this.setLiteral(SalesforceKosTerms.reportType, literal);
	}

	public default Report reportType(Iterable literals){
		literals.forEach((lit) -> this.setLiteral(SalesforceKosTerms.reportType, lit));
		return this;
	}

	public default Report reportType(Supplier supplier){
		try {
			this.setLiteral(SalesforceKosTerms.reportType, supplier.get());
		} catch (NullPointerException e) {
			// failed at .get(), ignoring
		} catch (Throwable e){
			// any other failure is ignored as well
		}
		return this;
	}
}
