/*
 * Connects a reference data source to an actual SsrsDataSource. Because this interface does not
 * extend SsrsResource, its instances cannot be passed to SsrsFolder.containsResource.
 */
package org.garvora.ssrs;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SSRSKosTerms;
import org.garvora.kos.Resource;

public interface SsrsReferenceDataSource extends KosStatefulResourceGenerator, Resource {
	public default SsrsReferenceDataSource linkedWithActualDataSource(SsrsDataSource reference){
		return (SsrsReferenceDataSource) this.setReference(SSRSKosTerms.linkedWithActualDataSource, reference);
	}
}
