/*
 * Gives a folder one chainable link, containsSsisResource. Its parameter is the imported
 * org.garvora.kos.Resource, so any resource type here can be placed in the folder.
 */
package org.garvora.ssis;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;
import org.garvora.kos.Resource;

public interface SsisFolder extends KosStatefulResourceGenerator, Resource {
	public default SsisFolder containsSsisResource(Resource reference){
		return (SsisFolder) this.setReference(SsisKosTerms.containsSsisResource, reference);
	}
}
