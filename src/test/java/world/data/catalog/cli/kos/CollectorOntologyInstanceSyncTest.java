/*
 * Supplies the base sync test with three inputs: the bundled collector individuals, the collector
 * classes found by a classpath scan, and the CLI's collector commands. Collectors in NOT_CHECKED
 * are removed from both the individuals graph and the scanned class names, so neither side reports
 * them as unmatched.
 */
package world.data.catalog.cli.kos;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.garvora.AbstractBaseKosCollector;
import org.garvora.KosCollectorsTerms;
import org.garvora.collectors.CollectorOntologyIndividuals;
import org.garvora.collectors.jdbc.derby.DerbyCollector;
import org.garvora.collectors.ssrs.PBIRSCollector;
import org.garvora.collectors.testutil.AbstractKosOntologyInstanceSyncTest;

/**
 * The bundled collector individuals against every collector class and the commands of dwcc.
 */
class CollectorOntologyInstanceSyncTest extends AbstractKosOntologyInstanceSyncTest {

    /**
     * Derby has no command. The PBIRS command does not name its collector as a type argument, so
     * the base class cannot find it.
     */
    private static final Set<String> NOT_CHECKED = Set.of(DerbyCollector.class.getName(), PBIRSCollector.class.getName());

    @Override
    protected Graph getIndividuals() {
        Graph graph = CollectorOntologyIndividuals.getIndividuals();
        // For each excluded class, this finds every subject whose
        // collectorImplementationIdentifier literal equals the class name and removes all of that
        // subject's triples. toList takes a copy first, so the graph is not changed while find is
        // still iterating over it.
        NOT_CHECKED.forEach(className -> graph.find(Node.ANY, KosCollectorsTerms.collectorImplementationIdentifier.asNode(),
                NodeFactory.createLiteral(className)).toList().forEach(t -> graph.remove(t.getSubject(), Node.ANY, Node.ANY)));
        return graph;
    }

    @Override
    protected Set<String> getCollectorClassNames() {
        // ClassGraph's getSubclasses returns direct and indirect subclasses within org.garvora.
        // Abstract ones are dropped because only concrete collectors need individuals. The
        // ScanResult is closed once the names are copied out.
        try (ScanResult scan = new ClassGraph().enableClassInfo().acceptPackages("org.garvora").scan()) {
            return scan.getSubclasses(AbstractBaseKosCollector.class.getName()).filter(c -> !c.isAbstract()).getNames().stream()
                    .filter(className -> !NOT_CHECKED.contains(className))
                    .collect(Collectors.toSet());
        }
    }

    @Override
    protected Set<? extends Class<?>> getCommandClasses() {
        // Copied into a new set, so the base class works on its own collection.
        return new HashSet<>(DwccKosCli.COLLECTOR_COMMANDS);
    }
}
