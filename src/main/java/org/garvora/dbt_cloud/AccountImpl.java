/*
 * Binds an account node in the model, passing DbtCloudKosTerms.Account to the base constructor; it
 * overrides no validate.
 */
package org.garvora.dbt_cloud;

import org.apache.jena.rdf.model.Model;
import org.garvora.DbtCloudKosTerms;
import org.garvora.KosStatefulResourceGenerator;

public class AccountImpl extends KosStatefulResourceGenerator.Impl implements Account {

	public AccountImpl(Model model, String iri) {
		super(model, iri, DbtCloudKosTerms.Account);
	}

}
