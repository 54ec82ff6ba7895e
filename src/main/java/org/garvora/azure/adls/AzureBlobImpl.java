/*
 * Binds an Azure blob to an IRI in a Jena model, typed as AzureAdlsKosTerms.AzureBlob.
 */
package org.garvora.azure.adls;

import org.apache.jena.rdf.model.Model;
import org.garvora.AzureAdlsKosTerms;
import org.garvora.KosStatefulResourceGenerator;

public class AzureBlobImpl extends KosStatefulResourceGenerator.Impl implements AzureBlob {

	public AzureBlobImpl(Model model, String iri) {
		super(model, iri, AzureAdlsKosTerms.AzureBlob);
	}

}
