/*
 * Project resource type that links to its owning Account through controlledBy and records a
 * repository name literal.
 */
package org.garvora.dbt_cloud;

import org.garvora.DbtCloudKosTerms;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.Resource;

/**
 * A dbt Cloud project; every setter returns this project for chaining, and a null value adds
 * nothing.
 */
public interface Project extends KosStatefulResourceGenerator, Resource {
	public default Project controlledBy(Account reference){
		return (Project) this.setReference(DbtCloudKosTerms.controlledBy, reference);
	}

	public default Project repositoryName(String literal){
		return (Project) this.setLiteral(DbtCloudKosTerms.repositoryName, literal);
	}
}
