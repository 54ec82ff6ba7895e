/*
 * Lets a linked report point to the SsrsReport it parameterizes, through the single chainable
 * setter parameterizesReport.
 */
package org.garvora.ssrs;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SSRSKosTerms;
import org.garvora.kos.Resource;

public interface SsrsLinkedReport extends KosStatefulResourceGenerator, SsrsResource, Resource {
	public default SsrsLinkedReport parameterizesReport(SsrsReport reference){
		return (SsrsLinkedReport) this.setReference(SSRSKosTerms.parameterizesReport, reference);
	}
}
