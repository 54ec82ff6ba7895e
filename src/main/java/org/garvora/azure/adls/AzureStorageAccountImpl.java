/*
 * Binds an Azure storage account to an IRI in a Jena model, typed as
 * AzureAdlsKosTerms.AzureStorageAccount.
 */
package org.garvora.azure.adls;

import org.apache.jena.rdf.model.Model;
import org.garvora.AzureAdlsKosTerms;
import org.garvora.KosStatefulResourceGenerator;

public class AzureStorageAccountImpl extends KosStatefulResourceGenerator.Impl implements AzureStorageAccount {

	public AzureStorageAccountImpl(Model model, String iri) {
		super(model, iri, AzureAdlsKosTerms.AzureStorageAccount);
	}

}
