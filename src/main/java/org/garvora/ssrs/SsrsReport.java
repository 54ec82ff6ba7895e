/*
 * Fluent setters for a report that record its external URL as a literal and a data source as a
 * reference. Each returns this object cast back to the report type, so calls can chain.
 */
package org.garvora.ssrs;

import java.net.URI;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosTerms;
import org.garvora.kos.Resource;

public interface SsrsReport extends KosStatefulResourceGenerator, SsrsResource, Resource {
	public default SsrsReport externalUrl(URI literal){
		return (SsrsReport) this.setLiteral(KosTerms.externalUrl, literal);
	}

	public default SsrsReport usesDataFrom(Resource reference){
		return (SsrsReport) this.setReference(KosTerms.usesDataFrom, reference);
	}
}
