/*
 * Builds a project resource with setters for deployment time and deployer, format version, version
 * number and links to packages, environments, parameters and connection managers. Every setter
 * returns SsisProject so calls chain.
 */
package org.garvora.ssis;

import org.apache.jena.rdf.model.Literal;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.SsisKosTerms;
import org.garvora.kos.Resource;

public interface SsisProject extends KosStatefulResourceGenerator, Resource {
	/**
	 * deployedAt takes a ready-made Jena Literal, so its datatype is whatever the caller built
	 * into it rather than one chosen by this setter.
	 */
	public default SsisProject deployedAt(Literal literal){
		return (SsisProject) this.setLiteral(SsisKosTerms.deployedAt, literal);
	}

	public default SsisProject deployedBy(org.apache.jena.rdf.model.Resource reference){
		return (SsisProject) this.setReference(SsisKosTerms.deployedBy, reference);
	}

	public default SsisProject projectFormatVersion(Integer literal){
		return (SsisProject) this.setLiteral(SsisKosTerms.projectFormatVersion, literal);
	}

	/**
	 * version is a Long here but an Integer on SsisDataFlowExecutable, although both write the
	 * same version term.
	 */
	public default SsisProject version(Long literal){
		return (SsisProject) this.setLiteral(SsisKosTerms.version, literal);
	}

	public default SsisProject containsPackage(SsisPackage reference){
		return (SsisProject) this.setReference(SsisKosTerms.containsPackage, reference);
	}

	public default SsisProject usesEnvironment(SsisEnvironment reference){
		return (SsisProject) this.setReference(SsisKosTerms.usesEnvironment, reference);
	}

	public default SsisProject hasParameter(SsisParameter reference){
		return (SsisProject) this.setReference(SsisKosTerms.hasParameter, reference);
	}

	public default SsisProject connectsTo(SsisConnectionManager reference){
		return (SsisProject) this.setReference(SsisKosTerms.connectsTo, reference);
	}
}
