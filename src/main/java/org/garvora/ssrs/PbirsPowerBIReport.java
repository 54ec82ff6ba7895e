/*
 * Gives a report two chainable setters. externalUrl stores a java.net.URI as a literal, and
 * usesDataFrom links to an SsrsDataSource; both write shared KosTerms terms.
 */
package org.garvora.ssrs;

import java.net.URI;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosTerms;
import org.garvora.kos.Resource;

public interface PbirsPowerBIReport extends KosStatefulResourceGenerator, SsrsResource, Resource {
	public default PbirsPowerBIReport externalUrl(URI literal){
		return (PbirsPowerBIReport) this.setLiteral(KosTerms.externalUrl, literal);
	}

	public default PbirsPowerBIReport usesDataFrom(SsrsDataSource reference){
		return (PbirsPowerBIReport) this.setReference(KosTerms.usesDataFrom, reference);
	}
}
