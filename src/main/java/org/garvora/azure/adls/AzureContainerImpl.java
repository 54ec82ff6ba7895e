/*
 * Binds an Azure container to an IRI in a Jena model, typed as AzureAdlsKosTerms.AzureContainer.
 */
package org.garvora.azure.adls;

import org.apache.jena.rdf.model.Model;
import org.garvora.AzureAdlsKosTerms;
import org.garvora.KosStatefulResourceGenerator;

public class AzureContainerImpl extends KosStatefulResourceGenerator.Impl implements AzureContainer {

	public AzureContainerImpl(Model model, String iri) {
		super(model, iri, AzureAdlsKosTerms.AzureContainer);
	}

}
