/*
 * Fluent setters shared by SSRS items; each stores one literal under an SSRS term and returns this
 * object cast to this interface. Reports inherit them, but the result is typed SsrsResource, so
 * report-only setters must come first in a chain.
 */
package org.garvora.ssrs;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SSRSKosTerms;
import org.garvora.kos.Resource;

public interface SsrsResource extends KosStatefulResourceGenerator, Resource {
	public default SsrsResource contentType(String literal){
		return (SsrsResource) this.setLiteral(SSRSKosTerms.contentType, literal);
	}

	public default SsrsResource itemPath(String literal){
		return (SsrsResource) this.setLiteral(SSRSKosTerms.itemPath, literal);
	}

	public default SsrsResource isHidden(Boolean literal){
		return (SsrsResource) this.setLiteral(SSRSKosTerms.isHidden, literal);
	}

	public default SsrsResource itemSize(Long literal){
		return (SsrsResource) this.setLiteral(SSRSKosTerms.itemSize, literal);
	}
}
