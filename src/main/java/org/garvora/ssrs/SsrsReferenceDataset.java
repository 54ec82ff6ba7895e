/*
 * Fluent setter that links a reference dataset to its original dataset and returns the same object
 * cast back to this interface, so calls can chain.
 */
package org.garvora.ssrs;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SSRSKosTerms;
import org.garvora.kos.Resource;

public interface SsrsReferenceDataset extends KosStatefulResourceGenerator, Resource {
	public default SsrsReferenceDataset linkedToOriginalDataset(SsrsDataset reference){
		return (SsrsReferenceDataset) this.setReference(SSRSKosTerms.linkedToOriginalDataset, reference);
	}
}
