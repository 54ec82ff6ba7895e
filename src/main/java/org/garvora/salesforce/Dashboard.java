/*
 * Salesforce dashboard, an analytical resource whose one extra setter links a dashboard type node
 * through hasDashboardType.
 */
package org.garvora.salesforce;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SalesforceKosTerms;
import org.garvora.kos.AnalyticalResource;
import org.garvora.kos.Resource;

public interface Dashboard extends KosStatefulResourceGenerator, AnalyticalResource, Resource {
	public default Dashboard hasDashboardType(org.apache.jena.rdf.model.Resource reference){
		return (Dashboard) this.setReference(SalesforceKosTerms.hasDashboardType, reference);
	}
}
