/*
 * Jena constants for the PROV-O terms the collectors write. Each is built from NS with
 * ResourceFactory, so it belongs to no model and can be used with any model.
 */
package org.garvora.external_ontologies;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * Terms of the W3C provenance ontology used by the collectors.
 */
public class PROV {

    public static final String NS = "http://www.w3.org/ns/prov#";

    /**
     * The only class constant here; every other constant in this class is a property.
     */
    public static final Resource Activity = ResourceFactory.createResource(NS + "Activity");

    /**
     * startedAtTime and endedAtTime bound the time span of a prov Activity.
     */
    public static final Property endedAtTime = ResourceFactory.createProperty(NS + "endedAtTime");
    public static final Property entity = ResourceFactory.createProperty(NS + "entity");
    public static final Property hadActivity = ResourceFactory.createProperty(NS + "hadActivity");
    public static final Property qualifiedDerivation = ResourceFactory.createProperty(NS + "qualifiedDerivation");
    public static final Property startedAtTime = ResourceFactory.createProperty(NS + "startedAtTime");
    public static final Property wasAssociatedWith = ResourceFactory.createProperty(NS + "wasAssociatedWith");
    /**
     * wasDerivedFrom is the direct link between entities, while qualifiedDerivation points to a
     * node that can carry details such as hadActivity and entity.
     */
    public static final Property wasDerivedFrom = ResourceFactory.createProperty(NS + "wasDerivedFrom");
    public static final Property wasGeneratedBy = ResourceFactory.createProperty(NS + "wasGeneratedBy");
}
