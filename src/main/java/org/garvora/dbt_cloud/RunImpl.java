/*
 * Builds Run nodes. validate checks only that hasProject matches Project, and throws
 * KosValidationException with the messages otherwise.
 */
package org.garvora.dbt_cloud;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.garvora.DbtCloudKosTerms;
import org.garvora.KosStatefulResourceGenerator;
import org.garvora.KosValidationException;

public class RunImpl extends KosStatefulResourceGenerator.Impl implements Run {

	public RunImpl(Model model, String iri) {
		super(model, iri, DbtCloudKosTerms.Run);
	}

	@Override
	public Run validate() throws KosValidationException {
		List<String> errors = new ArrayList<>();
		if (!checkDatatype("https://open-kos.org/ext/kos-dbt-cloud/hasProject", "https://open-kos.org/ext/kos-dbt-cloud/Project", errors)){
			throw new KosValidationException(errors);
		}
		return this;
	}

}
