/*
 * Builds Project nodes. validate checks only that controlledBy matches Account, and throws with
 * the gathered messages when the check fails.
 */
package org.garvora.dbt_cloud;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.garvora.DbtCloudKosTerms;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosValidationException;

public class ProjectImpl extends KosStatefulResourceGenerator.Impl implements Project {

	public ProjectImpl(Model model, String iri) {
		super(model, iri, DbtCloudKosTerms.Project);
	}

	@Override
	public Project validate() throws KosValidationException {
		List<String> errors = new ArrayList<>();
		if (!checkDatatype("https://open-kos.org/ext/kos-dbt-cloud/controlledBy", "https://open-kos.org/ext/kos-dbt-cloud/Account", errors)){
			throw new KosValidationException(errors);
		}
		return this;
	}

}
