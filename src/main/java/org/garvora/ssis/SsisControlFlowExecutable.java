/*
 * Models a control-flow step with chainable setters. refId, type and sqlStatement are literals.
 * The references point to a connection manager, a nested data-flow executable, or another
 * control-flow executable, so steps can nest into a tree. Results are cast to
 * SsisControlFlowExecutable.
 */
package org.garvora.ssis;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;
import org.garvora.kos.Resource;

public interface SsisControlFlowExecutable extends KosStatefulResourceGenerator, Resource {
	public default SsisControlFlowExecutable refId(String literal){
		return (SsisControlFlowExecutable) this.setLiteral(SsisKosTerms.refId, literal);
	}

	public default SsisControlFlowExecutable type(String literal){
		return (SsisControlFlowExecutable) this.setLiteral(SsisKosTerms.type, literal);
	}

	/**
	 * sqlStatement holds the statement text as a plain string literal.
	 */
	public default SsisControlFlowExecutable sqlStatement(String literal){
		return (SsisControlFlowExecutable) this.setLiteral(SsisKosTerms.sqlStatement, literal);
	}

	public default SsisControlFlowExecutable connectsTo(SsisConnectionManager reference){
		return (SsisControlFlowExecutable) this.setReference(SsisKosTerms.connectsTo, reference);
	}

	public default SsisControlFlowExecutable containsDataFlowExecutable(SsisDataFlowExecutable reference){
		return (SsisControlFlowExecutable) this.setReference(SsisKosTerms.containsDataFlowExecutable, reference);
	}

	/**
	 * This link accepts the same interface type, which is what allows control-flow steps to
	 * contain further control-flow steps to any depth.
	 */
	public default SsisControlFlowExecutable containsControlFlowExecutable(SsisControlFlowExecutable reference){
		return (SsisControlFlowExecutable) this.setReference(SsisKosTerms.containsControlFlowExecutable, reference);
	}
}
