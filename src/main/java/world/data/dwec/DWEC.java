/*
 * Declares the curation vocabulary's namespace and builds one class resource from it for typing
 * catalog-curation nodes.
 */
package world.data.dwec;

import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * Terms of the catalog-curation vocabulary.
 */
public class DWEC {

    public static final String NS = "https://open-kos.org/schema/dwec/";

    public static final Resource CatalogCuration = ResourceFactory.createResource(NS + "CatalogCuration");
}
