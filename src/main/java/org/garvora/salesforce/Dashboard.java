package org.garvora.salesforce;

import java.util.function.Supplier;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SalesforceKosTerms;
import org.garvora.kos.AnalyticalResource;
import org.garvora.kos.Resource;

public interface Dashboard extends KosStatefulResourceGenerator, AnalyticalResource, Resource {
	public default Dashboard hasDashboardType(SalesforceKosTerms.DashboardTypeEnum reference){
		return (Dashboard) this.setReference(SalesforceKosTerms.hasDashboardType, reference);
	}

	public default Dashboard hasDashboardType(org.apache.jena.rdf.model.Resource reference){
		return (Dashboard) this.setReference(SalesforceKosTerms.hasDashboardType, reference);
	}

	public default Dashboard hasDashboardType(String reference){
		return (Dashboard) this.setReference(SalesforceKosTerms.hasDashboardType, reference);
	}

	public default Dashboard hasDashboardType(Iterable references){
		references.forEach((ref) -> this.setReference(SalesforceKosTerms.hasDashboardType, ref));
		return this;
	}

	public default Dashboard hasDashboardType(Supplier supplier){
		try {
			this.setReference(SalesforceKosTerms.hasDashboardType, supplier.get());
		} catch (NullPointerException e) {
			// failed at .get(), ignoring
		}
		return this;
	}
}
