/*
 * Describes a connection manager through chainable setters for its identifier, type, connection
 * string, retry settings and the resource it serves. Each setter calls setLiteral or setReference
 * and casts the result to SsisConnectionManager.
 */
package org.garvora.ssis;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;
import org.garvora.kos.Resource;

public interface SsisConnectionManager extends KosStatefulResourceGenerator, Resource {
	public default SsisConnectionManager refId(String literal){
		return (SsisConnectionManager) this.setLiteral(SsisKosTerms.refId, literal);
	}

	public default SsisConnectionManager type(String literal){
		return (SsisConnectionManager) this.setLiteral(SsisKosTerms.type, literal);
	}

	public default SsisConnectionManager connectionString(String literal){
		return (SsisConnectionManager) this.setLiteral(SsisKosTerms.connectionString, literal);
	}

	/**
	 * retryCount and retryInterval are stored as Integer literals. Any unit for the interval is
	 * left to the caller.
	 */
	public default SsisConnectionManager retryCount(Integer literal){
		return (SsisConnectionManager) this.setLiteral(SsisKosTerms.retryCount, literal);
	}

	public default SsisConnectionManager retryInterval(Integer literal){
		return (SsisConnectionManager) this.setLiteral(SsisKosTerms.retryInterval, literal);
	}

	/**
	 * isConnectionFor takes a plain Jena resource, so the target can be any node in the model, not
	 * only types declared here.
	 */
	public default SsisConnectionManager isConnectionFor(org.apache.jena.rdf.model.Resource reference){
		return (SsisConnectionManager) this.setReference(SsisKosTerms.isConnectionFor, reference);
	}
}
