/*
 * Job resource type with setters for its project, configuring environment, command steps and
 * schedule. References go through setReference and plain strings through setLiteral.
 */
package org.garvora.dbt_cloud;

import org.garvora.DbtCloudKosTerms;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.Resource;

/**
 * A dbt Cloud job; every setter returns this job for chaining, and a null value adds nothing.
 */
public interface Job extends KosStatefulResourceGenerator, Resource {
	public default Job hasProject(Project reference){
		return (Job) this.setReference(DbtCloudKosTerms.hasProject, reference);
	}

	public default Job configuredBy(Environment reference){
		return (Job) this.setReference(DbtCloudKosTerms.configuredBy, reference);
	}

	/**
	 * Takes any Jena resource rather than a typed KOS interface, so nothing checks the node's type
	 * at compile time.
	 */
	public default Job hasCommandSteps(org.apache.jena.rdf.model.Resource reference){
		return (Job) this.setReference(DbtCloudKosTerms.hasCommandSteps, reference);
	}

	/**
	 * Stored as a plain string literal; no cron syntax is checked here.
	 */
	public default Job scheduleCronSpecification(String literal){
		return (Job) this.setLiteral(DbtCloudKosTerms.scheduleCronSpecification, literal);
	}

	public default Job scheduleDescription(String literal){
		return (Job) this.setLiteral(DbtCloudKosTerms.scheduleDescription, literal);
	}
}
