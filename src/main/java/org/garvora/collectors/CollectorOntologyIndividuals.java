/*
 * Loads the bundled Turtle file of collector individuals from the classpath through RdfUtil.read.
 */
package org.garvora.collectors;

import org.apache.jena.graph.Graph;
import org.garvora.util.RdfUtil;

/**
 * The collector individuals shipped with the program: one kos-collectors:Collector per collector
 * class, and the configuration option individuals they name.
 */
public class CollectorOntologyIndividuals {

    /**
     * The leading slash makes getResourceAsStream treat this as an absolute classpath name rather
     * than one relative to this package.
     */
    public static final String INDIVIDUALS_RESOURCE = "/org/garvora/kos-collectors-instances.ttl";

    /**
     * A new graph on every call, so callers may change it.
     */
    public static Graph getIndividuals() {
        return RdfUtil.read(CollectorOntologyIndividuals.class.getResourceAsStream(INDIVIDUALS_RESOURCE));
    }
}
