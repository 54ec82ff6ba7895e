/*
 * Describes a parameter with chainable setters. required and sensitive are Boolean flags, value
 * and type are strings, and refersEnvironmentVariable links to an SsisEnvironmentVariable.
 */
package org.garvora.ssis;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;
import org.garvora.kos.Resource;

public interface SsisParameter extends KosStatefulResourceGenerator, Resource {
	public default SsisParameter required(Boolean literal){
		return (SsisParameter) this.setLiteral(SsisKosTerms.required, literal);
	}

	public default SsisParameter sensitive(Boolean literal){
		return (SsisParameter) this.setLiteral(SsisKosTerms.sensitive, literal);
	}

	public default SsisParameter value(String literal){
		return (SsisParameter) this.setLiteral(SsisKosTerms.value, literal);
	}

	public default SsisParameter type(String literal){
		return (SsisParameter) this.setLiteral(SsisKosTerms.type, literal);
	}

	/**
	 * The link points to an SsisEnvironmentVariable resource.
	 */
	public default SsisParameter refersEnvironmentVariable(SsisEnvironmentVariable reference){
		return (SsisParameter) this.setReference(SsisKosTerms.refersEnvironmentVariable, reference);
	}
}
