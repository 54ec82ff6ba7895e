/*
 * Models a data-flow step whose setters record refId, type and version, plus links to a connection
 * manager, a data source and the components it contains. Each setter returns the object cast to
 * SsisDataFlowExecutable, so calls chain.
 */
package org.garvora.ssis;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;
import org.garvora.kos.Resource;

public interface SsisDataFlowExecutable extends KosStatefulResourceGenerator, Resource {
	public default SsisDataFlowExecutable refId(String literal){
		return (SsisDataFlowExecutable) this.setLiteral(SsisKosTerms.refId, literal);
	}

	public default SsisDataFlowExecutable type(String literal){
		return (SsisDataFlowExecutable) this.setLiteral(SsisKosTerms.type, literal);
	}

	/**
	 * version is stored here as an Integer literal. SsisProject writes the same version term with
	 * a Long.
	 */
	public default SsisDataFlowExecutable version(Integer literal){
		return (SsisDataFlowExecutable) this.setLiteral(SsisKosTerms.version, literal);
	}

	public default SsisDataFlowExecutable connectsTo(SsisConnectionManager reference){
		return (SsisDataFlowExecutable) this.setReference(SsisKosTerms.connectsTo, reference);
	}

	/**
	 * accessesDataFrom takes any Jena resource, while containsDataFlowComponent below accepts only
	 * SsisDataFlowComponent.
	 */
	public default SsisDataFlowExecutable accessesDataFrom(org.apache.jena.rdf.model.Resource reference){
		return (SsisDataFlowExecutable) this.setReference(SsisKosTerms.accessesDataFrom, reference);
	}

	public default SsisDataFlowExecutable containsDataFlowComponent(SsisDataFlowComponent reference){
		return (SsisDataFlowExecutable) this.setReference(SsisKosTerms.containsDataFlowComponent, reference);
	}
}
