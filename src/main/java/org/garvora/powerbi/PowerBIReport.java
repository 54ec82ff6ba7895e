/*
 * Fluent setters that link a report to its pages through hasReportPage and to a report type
 * through hasReportType. Both properties offer the same five overloads: a typed value, a Jena
 * resource, a string, an iterable that adds one link per element, and a supplier whose
 * NullPointerException is swallowed. All of them write through setReference and return the report
 * so calls can chain.
 */
package org.garvora.powerbi;

import java.util.function.Supplier;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.PowerBiKosTerms;
import org.garvora.kos.AnalyticalResource;
import org.garvora.kos.Resource;

public interface PowerBIReport extends KosStatefulResourceGenerator, PowerBIEmbeddableResource, AnalyticalResource, Resource {
	public default PowerBIReport hasReportPage(PowerBIReportPage reference){
		return (PowerBIReport) this.setReference(PowerBiKosTerms.hasReportPage, reference);
	}

	public default PowerBIReport hasReportPage(org.apache.jena.rdf.model.Resource reference){
		return (PowerBIReport) this.setReference(PowerBiKosTerms.hasReportPage, reference);
	}

	public default PowerBIReport hasReportPage(String reference){
		return (PowerBIReport) this.setReference(PowerBiKosTerms.hasReportPage, reference);
	}

	public default PowerBIReport hasReportPage(Iterable references){
		references.forEach((ref) -> this.setReference(PowerBiKosTerms.hasReportPage, ref));
		return this;
	}

	public default PowerBIReport hasReportPage(Supplier supplier){
		try {
			this.setReference(PowerBiKosTerms.hasReportPage, supplier.get());
		} catch (NullPointerException e) {
			// failed at .get(), ignoring
		}
		return this;
	}

	/**
	 * The enum constant is passed to setReference as the link target, so turning it into an RDF
	 * node is left to that method.
	 */
	public default PowerBIReport hasReportType(PowerBiKosTerms.PowerBIReportTypeEnum reference){
		return (PowerBIReport) this.setReference(PowerBiKosTerms.hasReportType, reference);
	}

	public default PowerBIReport hasReportType(org.apache.jena.rdf.model.Resource reference){
		return (PowerBIReport) this.setReference(PowerBiKosTerms.hasReportType, reference);
	}

	public default PowerBIReport hasReportType(String reference){
		return (PowerBIReport) this.setReference(PowerBiKosTerms.hasReportType, reference);
	}

	public default PowerBIReport hasReportType(Iterable references){
		references.forEach((ref) -> this.setReference(PowerBiKosTerms.hasReportType, ref));
		return this;
	}

	/**
	 * Only NullPointerException is caught here, so other failures from get or setReference reach
	 * the caller, unlike the literal supplier setters in PowerBITable.
	 */
	public default PowerBIReport hasReportType(Supplier supplier){
		try {
			this.setReference(PowerBiKosTerms.hasReportType, supplier.get());
		} catch (NullPointerException e) {
			// failed at .get(), ignoring
		}
		return this;
	}
}
