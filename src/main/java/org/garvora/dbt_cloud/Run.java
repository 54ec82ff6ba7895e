/*
 * Run resource type linking a run to its Project, and to any Jena node through
 * generatedArtifactsFor.
 */
package org.garvora.dbt_cloud;

import org.garvora.DbtCloudKosTerms;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.Resource;

/**
 * A dbt Cloud job run, linked to its project and to the dbt projects it generated artifacts for.
 */
public interface Run extends KosStatefulResourceGenerator, Resource {
	public default Run hasProject(Project reference){
		return (Run) this.setReference(DbtCloudKosTerms.hasProject, reference);
	}

	/**
	 * Accepts a raw Jena resource, so the target's type is not constrained at compile time.
	 */
	public default Run generatedArtifactsFor(org.apache.jena.rdf.model.Resource reference){
		return (Run) this.setReference(DbtCloudKosTerms.generatedArtifactsFor, reference);
	}
}
