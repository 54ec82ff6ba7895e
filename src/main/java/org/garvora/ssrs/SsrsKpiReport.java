/*
 * Describes a KPI report with string literals for valueFormat and visualization, and a
 * usesDataFrom link. Here usesDataFrom accepts an SsrsDataset, whereas PbirsPowerBIReport links
 * the same term to an SsrsDataSource.
 */
package org.garvora.ssrs;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosTerms;
import org.garvora.SSRSKosTerms;
import org.garvora.kos.Resource;

public interface SsrsKpiReport extends KosStatefulResourceGenerator, SsrsResource, Resource {
	public default SsrsKpiReport valueFormat(String literal){
		return (SsrsKpiReport) this.setLiteral(SSRSKosTerms.valueFormat, literal);
	}

	public default SsrsKpiReport visualization(String literal){
		return (SsrsKpiReport) this.setLiteral(SSRSKosTerms.visualization, literal);
	}

	public default SsrsKpiReport usesDataFrom(SsrsDataset reference){
		return (SsrsKpiReport) this.setReference(KosTerms.usesDataFrom, reference);
	}
}
