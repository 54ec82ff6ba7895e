/*
 * Builds Environment nodes and checks them. validate runs the single hasProject datatype check and
 * throws with the collected messages when that check fails.
 */
package org.garvora.dbt_cloud;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.garvora.DbtCloudKosTerms;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosValidationException;

public class EnvironmentImpl extends KosStatefulResourceGenerator.Impl implements Environment {

	public EnvironmentImpl(Model model, String iri) {
		super(model, iri, DbtCloudKosTerms.Environment);
	}

	@Override
	public Environment validate() throws KosValidationException {
		List<String> errors = new ArrayList<>();
		// The property and class IRIs are written out as strings here rather than taken from
		// DbtCloudKosTerms, so a change to the terms must be made in both places.
		if (!checkDatatype("https://open-kos.org/ext/kos-dbt-cloud/hasProject", "https://open-kos.org/ext/kos-dbt-cloud/Project", errors)){
			throw new KosValidationException(errors);
		}
		return this;
	}

}
