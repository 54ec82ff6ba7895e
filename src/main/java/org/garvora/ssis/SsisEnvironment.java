/*
 * Lets an environment list its variables through one chainable link, containsEnvironmentVariable,
 * which stores a reference to an SsisEnvironmentVariable.
 */
package org.garvora.ssis;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;
import org.garvora.kos.Resource;

public interface SsisEnvironment extends KosStatefulResourceGenerator, Resource {
	public default SsisEnvironment containsEnvironmentVariable(SsisEnvironmentVariable reference){
		return (SsisEnvironment) this.setReference(SsisKosTerms.containsEnvironmentVariable, reference);
	}
}
