/*
 * Describes an environment variable with chainable setters. sensitive is a Boolean flag, and value
 * and type are strings, so the value is always stored as text whatever its declared type says.
 */
package org.garvora.ssis;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;
import org.garvora.kos.Resource;

public interface SsisEnvironmentVariable extends KosStatefulResourceGenerator, Resource {
	public default SsisEnvironmentVariable sensitive(Boolean literal){
		return (SsisEnvironmentVariable) this.setLiteral(SsisKosTerms.sensitive, literal);
	}

	public default SsisEnvironmentVariable value(String literal){
		return (SsisEnvironmentVariable) this.setLiteral(SsisKosTerms.value, literal);
	}

	public default SsisEnvironmentVariable type(String literal){
		return (SsisEnvironmentVariable) this.setLiteral(SsisKosTerms.type, literal);
	}
}
