/*
 * Builds one Jena property from the namespace string so that code reading a catalog model can
 * match its provenance start time.
 */
package world.data.catalog.model;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * W3C provenance terms read back from an emitted catalog.
 */
public class PROV {

    public static final String NS = "http://www.w3.org/ns/prov#";

    public static final Property startedAtTime = ResourceFactory.createProperty(NS + "startedAtTime");
}
