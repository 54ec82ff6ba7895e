/*
 * Links a dataset to its source and category. sourcedDataFrom takes the imported
 * org.garvora.kos.Resource, so any resource type here qualifies, while hasDatasetCategory needs a
 * fully qualified Jena resource.
 */
package org.garvora.ssrs;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosTerms;
import org.garvora.SSRSKosTerms;
import org.garvora.kos.Resource;

public interface SsrsDataset extends KosStatefulResourceGenerator, SsrsResource, Resource {
	public default SsrsDataset sourcedDataFrom(Resource reference){
		return (SsrsDataset) this.setReference(KosTerms.sourcedDataFrom, reference);
	}

	public default SsrsDataset hasDatasetCategory(org.apache.jena.rdf.model.Resource reference){
		return (SsrsDataset) this.setReference(SSRSKosTerms.hasDatasetCategory, reference);
	}
}
