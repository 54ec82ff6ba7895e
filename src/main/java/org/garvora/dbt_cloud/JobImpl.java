/*
 * Builds Job nodes and checks their two typed references, hasProject against Project and
 * configuredBy against Environment, in validate.
 */
package org.garvora.dbt_cloud;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.garvora.DbtCloudKosTerms;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosValidationException;

public class JobImpl extends KosStatefulResourceGenerator.Impl implements Job {

	public JobImpl(Model model, String iri) {
		super(model, iri, DbtCloudKosTerms.Job);
	}

	@Override
	public Job validate() throws KosValidationException {
		boolean valid = true;
		List<String> errors = new ArrayList<>();
		// Because && short-circuits, the configuredBy check is skipped once the hasProject check
		// has failed, so errors then holds only the hasProject messages.
		valid = valid && checkDatatype("https://open-kos.org/ext/kos-dbt-cloud/hasProject", "https://open-kos.org/ext/kos-dbt-cloud/Project", errors);
		valid = valid && checkDatatype("https://open-kos.org/ext/kos-dbt-cloud/configuredBy", "https://open-kos.org/ext/kos-dbt-cloud/Environment", errors);
		if (!valid){
			throw new KosValidationException(errors);
		}
		return this;
	}

}
