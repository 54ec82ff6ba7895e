/*
 * Extends SsisProcess with hasOperationType, which links to any Jena resource and returns the
 * result cast to SsisOperation.
 */
package org.garvora.ssis;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;
import org.garvora.kos.Resource;

public interface SsisOperation extends KosStatefulResourceGenerator, SsisProcess, Resource {
	public default SsisOperation hasOperationType(org.apache.jena.rdf.model.Resource reference){
		return (SsisOperation) this.setReference(SsisKosTerms.hasOperationType, reference);
	}
}
