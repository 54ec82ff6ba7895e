/*
 * Environment resource type whose one extra setter links it to its Project through
 * DbtCloudKosTerms.hasProject.
 */
package org.garvora.dbt_cloud;

import org.garvora.DbtCloudKosTerms;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.Resource;

/**
 * A dbt Cloud environment of a project; a null project adds nothing.
 */
public interface Environment extends KosStatefulResourceGenerator, Resource {
	public default Environment hasProject(Project reference){
		return (Environment) this.setReference(DbtCloudKosTerms.hasProject, reference);
	}
}
