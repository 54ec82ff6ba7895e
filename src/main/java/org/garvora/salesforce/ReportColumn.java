package org.garvora.salesforce;

import java.util.function.Supplier;

import org.apache.jena.rdf.model.Literal;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SalesforceKosTerms;
import org.garvora.kos.Resource;

public interface ReportColumn extends KosStatefulResourceGenerator, Resource {
	public default ReportColumn fullyQualifiedName(String literal){
		return (ReportColumn) this.setLiteral(SalesforceKosTerms.fullyQualifiedName, literal);
	}

	public default ReportColumn fullyQualifiedName(Literal literal){
		return (ReportColumn) this.setLiteral(SalesforceKosTerms.fullyQualifiedName, literal);
	}

	public default ReportColumn fullyQualifiedName(Iterable literals){
		literals.forEach((lit) -> this.setLiteral(SalesforceKosTerms.fullyQualifiedName, lit));
		return this;
	}

	public default ReportColumn fullyQualifiedName(Supplier supplier){
		try {
			this.setLiteral(SalesforceKosTerms.fullyQualifiedName, supplier.get());
		} catch (NullPointerException e) {
			// failed at .get(), ignoring
		} catch (Throwable e){
			// any other failure is ignored as well
		}
		return this;
	}
}
