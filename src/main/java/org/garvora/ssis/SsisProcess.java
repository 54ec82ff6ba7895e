/*
 * Supplies setters that SsisExecution and SsisOperation inherit. Status and the starter and
 * stopper are links to arbitrary Jena resources, while machineName and serverName are strings.
 * Every setter returns SsisProcess, so chaining one of them narrows the static type below the
 * subtype.
 */
package org.garvora.ssis;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;
import org.garvora.kos.Resource;

/**
 * Members shared by executions and operations of the SSIS catalog.
 */
public interface SsisProcess extends KosStatefulResourceGenerator, Resource {
	/**
	 * hasStatus, startedBy and stoppedBy use the fully qualified Jena Resource because the simple
	 * name Resource is bound to org.garvora.kos.Resource.
	 */
	public default SsisProcess hasStatus(org.apache.jena.rdf.model.Resource reference){
		return (SsisProcess) this.setReference(SsisKosTerms.hasStatus, reference);
	}

	public default SsisProcess machineName(String literal){
		return (SsisProcess) this.setLiteral(SsisKosTerms.machineName, literal);
	}

	public default SsisProcess serverName(String literal){
		return (SsisProcess) this.setLiteral(SsisKosTerms.serverName, literal);
	}

	public default SsisProcess startedBy(org.apache.jena.rdf.model.Resource reference){
		return (SsisProcess) this.setReference(SsisKosTerms.startedBy, reference);
	}

	public default SsisProcess stoppedBy(org.apache.jena.rdf.model.Resource reference){
		return (SsisProcess) this.setReference(SsisKosTerms.stoppedBy, reference);
	}
}
