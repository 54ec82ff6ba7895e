/*
 * Gives a folder one chainable link, containsResource, which accepts only SsrsResource subtypes,
 * including other SsrsFolder instances.
 */
package org.garvora.ssrs;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SSRSKosTerms;
import org.garvora.kos.Resource;

public interface SsrsFolder extends KosStatefulResourceGenerator, SsrsResource, Resource {
	public default SsrsFolder containsResource(SsrsResource reference){
		return (SsrsFolder) this.setReference(SSRSKosTerms.containsResource, reference);
	}
}
