/*
 * Reads Turtle files from the classpath into either a plain Jena model or an OWL in-memory
 * ontology model that has no reasoner attached.
 */
package world.data.ontology.util.testutil;

import org.apache.jena.ontology.OntModel;
import org.apache.jena.ontology.OntModelSpec;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;

/**
 * Loads Turtle resources from the classpath.
 */
public class TestUtils {

    public static Model loadModelFromClasspath(String path) {
        Model model = ModelFactory.createDefaultModel();
        // The path resolves relative to this class's package unless it starts with a slash, and a
        // missing resource gives a null stream.
        RDFDataMgr.read(model, TestUtils.class.getResourceAsStream(path), Lang.TURTLE);
        return model;
    }

    public static OntModel loadOntologyFromClasspath(String path) {
        OntModel ontology = ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM);
        RDFDataMgr.read(ontology, TestUtils.class.getResourceAsStream(path), Lang.TURTLE);
        return ontology;
    }
}
