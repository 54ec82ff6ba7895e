/*
 * Test base that compares, for each collector individual, the secret options the ontology
 * instances declare with the options the program's config classes mark as sensitive. The ontology
 * side is read here from the instances graph as sets of option IRIs, keyed by implementation
 * identifier. The program side comes from two subclass hooks: one finds the command and config
 * classes, the other derives their sensitive options. A subclass fills the models first and then
 * calls assertInstanceCliAlignment for each individual.
 */
package org.garvora.testutil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;
import org.apache.jena.ontology.OntModel;
import org.apache.jena.rdf.model.Model;
import org.garvora.KosCollectorsTerms;
import org.junit.jupiter.api.Assertions;

import picocli.CommandLine;

/**
 * Checks that ontology individuals and the program they describe agree. Subclasses load the
 * shapes and instances and find the command and config of each implementation class.
 */
public abstract class AbstractOntologyInstanceSyncTest {

    /**
     * Links an individual to each option IRI whose value is a secret.
     */
    public static final Node HAS_SENSITIVE_OPTION = NodeFactory.createURI(KosCollectorsTerms.NS + "hasSensitiveOption");

    /**
     * Names of config fields that are marked sensitive but are not options of the individuals.
     */
    protected static Set<String> EXCLUDED_FROM_SENSITIVE = new HashSet<>();

    protected OntModel shapes;

    /**
     * Every lookup in this class queries this graph, so it must be set before
     * getSensitiveOntologyOptions or getLiteralObjectOf runs, or they throw NullPointerException.
     */
    protected Model instances;

    /**
     * Result of the subclass lookup. configClasses must not be null, because
     * assertInstanceCliAlignment calls isEmpty on it.
     */
    public static class CommandSpecAndConfigForCollector {
        public CommandLine.Model.CommandSpec commandSpec;
        public List<Class<?>> configClasses;
    }

    /**
     * Any exception thrown here passes out of assertInstanceCliAlignment unchecked through
     * SneakyThrows.
     */
    protected abstract CommandSpecAndConfigForCollector getCommandSpecAndConfigForCollectorClass(Node collectorNode, String collectorClassName)
            throws Exception;

    /**
     * The ontology side holds option IRIs, so this must return the same IRI strings, or the sets
     * never compare equal.
     */
    protected abstract Set<String> getSensitiveCliOptions(List<Class<?>> configClasses);

    /**
     * The command is found by the individual's name. The sensitive options are compared only when
     * the command's type arguments name the config class.
     */
    @SneakyThrows
    protected void assertInstanceCliAlignment(Node collectorNode, String collectorClassName, Set<String> sensitiveOntologyOptions) {
        CommandSpecAndConfigForCollector commandAndConfig = getCommandSpecAndConfigForCollectorClass(collectorNode, collectorClassName);
        // With an empty list of config classes the assertion is skipped and the check passes.
        if (!commandAndConfig.configClasses.isEmpty()) {
            // Set equality ignores order, but one option extra or absent on either side fails the
            // test.
            Assertions.assertEquals(sensitiveOntologyOptions, getSensitiveCliOptions(commandAndConfig.configClasses),
                    "sensitive options of " + collectorNode.getURI() + " differ from those of " + commandAndConfig.configClasses);
        }
    }

    /**
     * Sensitive option IRIs by implementation identifier; an individual without any maps to an
     * empty set.
     */
    protected Map<String, Set<String>> getSensitiveOntologyOptions() {
        Map<String, Set<String>> options = new HashMap<>();
        // Individuals that share an identifier merge into one entry: two triples with identifier A
        // and options {x} and {y} give A -> {x, y}.
        instances.getGraph().find(Node.ANY, KosCollectorsTerms.collectorImplementationIdentifier.asNode(), Node.ANY).toList()
                .forEach(t -> options.computeIfAbsent(t.getObject().getLiteralLexicalForm(), k -> new HashSet<>())
                        .addAll(instances.getGraph().find(t.getSubject(), HAS_SENSITIVE_OPTION, Node.ANY)
                                .mapWith(Triple::getObject).mapWith(Node::getURI).toSet()));
        return options;
    }

    /**
     * The lexical form of one literal object of the subject and property, or null when there is none.
     */
    protected String getLiteralObjectOf(Node subject, Node property) {
        // Non-literal objects are skipped. When several literals exist, the graph's iteration
        // order decides which one is returned.
        return instances.getGraph().find(subject, property, Node.ANY)
                .mapWith(Triple::getObject)
                .filterKeep(Node::isLiteral)
                .nextOptional()
                .map(Node::getLiteralLexicalForm)
                .orElse(null);
    }
}
