/*
 * Fluent setters that record isAssociatedWith links from an app to a workspace, given as a typed
 * workspace, a Jena resource, a string, an iterable or a supplier. Each overload writes through
 * setReference with the same term and returns the app so calls can chain.
 */
package org.garvora.powerbi;

import java.util.function.Supplier;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.PowerBiKosTerms;
import org.garvora.kos.AnalyticalApplication;
import org.garvora.kos.AnalyticalResource;
import org.garvora.kos.Resource;

public interface PowerBIApp extends KosStatefulResourceGenerator, AnalyticalApplication, Resource, AnalyticalResource  {
	public default PowerBIApp isAssociatedWith(PowerBIWorkspace reference){
		return (PowerBIApp) this.setReference(PowerBiKosTerms.isAssociatedWith, reference);
	}

	public default PowerBIApp isAssociatedWith(org.apache.jena.rdf.model.Resource reference){
		return (PowerBIApp) this.setReference(PowerBiKosTerms.isAssociatedWith, reference);
	}

	public default PowerBIApp isAssociatedWith(String reference){
		return (PowerBIApp) this.setReference(PowerBiKosTerms.isAssociatedWith, reference);
	}

	/**
	 * Calls setReference once per element, so several workspaces can be linked in one call; an
	 * empty iterable adds nothing, and a null one throws NullPointerException.
	 */
	public default PowerBIApp isAssociatedWith(Iterable references){
		references.forEach((ref) -> this.setReference(PowerBiKosTerms.isAssociatedWith, ref));
		return this;
	}

	/**
	 * Any NullPointerException inside the try is swallowed, including one from a null supplier or
	 * from setReference, while other exceptions still reach the caller.
	 */
	public default PowerBIApp isAssociatedWith(Supplier supplier){
		try {
			this.setReference(PowerBiKosTerms.isAssociatedWith, supplier.get());
		} catch (NullPointerException e) {
			// failed at .get(), ignoring
		}
		return this;
	}
}
