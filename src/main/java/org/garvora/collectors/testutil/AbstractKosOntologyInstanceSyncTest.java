/*
 * Provides a JUnit 5 base that checks a collector ontology's individuals graph against the
 * collector classes and their picocli command classes. A once-per-class setup loads the SHACL
 * shapes into an RDFS-inference model and merges the individuals graph that a subclass supplies
 * with the ontology into the instances model. Subclasses also supply the collector class names and
 * candidate command classes. The tests validate the instances against the shapes and check, in
 * both directions, that collector classes and individuals refer to each other.
 * getCommandSpecAndConfigForCollectorClass finds the one command parameterized by a collector and
 * its config classes, which getSensitiveCliOptions then scans for annotated excluded options.
 */
package org.garvora.collectors.testutil;

import com.google.common.io.Resources;

import io.github.classgraph.ClassInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;
import org.apache.jena.graph.impl.LiteralLabel;
import org.apache.jena.ontology.OntModel;
import org.apache.jena.ontology.OntModelSpec;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.garvora.AbstractBaseKosCollector;
import org.garvora.BaseKosCollectorConfig;
import org.garvora.KosCollectorsTerms;
import org.garvora.annotations.CollectorConfigurationOptionIri;
import org.garvora.annotations.ExcludedCollectorConfigurationProperty;
import org.garvora.collectors.CollectorOntologyIndividuals;
import org.garvora.testutil.AbstractOntologyInstanceSyncTest;
import org.garvora.util.RdfUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

import world.data.ontology.util.testutil.ShaclAssert;
import world.data.ontology.util.testutil.TestUtils;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class AbstractKosOntologyInstanceSyncTest extends AbstractOntologyInstanceSyncTest {

    private static final Logger log = LoggerFactory.getLogger(AbstractKosOntologyInstanceSyncTest.class);

    /**
     * Runs once before any test; postSetup is called last so subclass hooks see fully populated
     * shapes and instances models.
     */
    @BeforeAll
    public final void setup() throws Exception {
        log.info("Creating inference model for collectors ontology shapes");
        // The RDFS-inference model makes triples entailed by the shapes file's RDFS statements
        // visible during validation, not just the asserted ones.
        shapes = ModelFactory.createOntologyModel(OntModelSpec.RDFS_MEM_RDFS_INF);
        shapes.add(TestUtils.loadModelFromClasspath("/org/garvora/shacl-kos-collectors.ttl"));
        log.info("Creating ontology model for collectors ontology");
        OntModel ontology = TestUtils.loadOntologyFromClasspath("/org/garvora/kos-collectors.ttl");
        Graph instanceGraph = getIndividuals();
        // The model wraps the individuals graph itself, so adding the ontology on the next line
        // writes its triples into that same graph object.
        instances = ModelFactory.createModelForGraph(instanceGraph);
        instances.add(ontology);
        postSetup();
    }

    /**
     * Called exactly once, from setup, and is the sole source of the individuals under test.
     */
    abstract protected Graph getIndividuals();

    protected void postSetup() {}

    /**
     * Starts from the packaged individuals and removes every triple whose subject is typed as a
     * Collector. It then adds all triples read from the given resource, so the non-collector
     * individuals are kept and the collector individuals are replaced by the file's. The resource
     * is resolved relative to the concrete subclass, and a missing resource makes Guava throw
     * IllegalArgumentException.
     */
    protected Graph getIndividualsInFile(String individualsFile) throws IOException {
        Graph graph = CollectorOntologyIndividuals.getIndividuals();
        // Subjects are copied into a list first so the graph is not modified while its find
        // iterator is still open.
        List<Node> collectorNodes = graph.find(Node.ANY, RDF.type.asNode(), KosCollectorsTerms.Collector.asNode())
                .mapWith(Triple::getSubject)
                .toList();
        collectorNodes.forEach(collectorNode -> graph.remove(collectorNode, Node.ANY, Node.ANY));
        RdfUtil.read(Resources.getResource(this.getClass(), individualsFile).openStream()).find()
                .forEach(graph::add);
        return graph;
    }

    abstract protected Set<String> getCollectorClassNames();

    /**
     * Candidate command classes; abstract ones are ignored and the rest are matched to collectors
     * by their generic type arguments.
     */
    abstract protected Set<? extends Class<?>> getCommandClasses();

    @Test
    public void testInstanceOntologyConformance() {
        ShaclAssert.assertThat(instances)
                .isValidAgainstShapes(shapes);
    }

    /**
     * Builds the collector with its no-arg constructor, then collects the subjects whose
     * implementation identifier equals a plain string literal of the class name; the collector's
     * own resource IRI must be among them.
     */
    @ParameterizedTest
    @MethodSource("getCollectorClassNames")
    public void testCatalogIndividualIriAlignment(String collectorClassName) {
        // setup
        AbstractBaseKosCollector<?> collector = (AbstractBaseKosCollector<?>) newInstanceSneakily(classForNameSneakily(collectorClassName));
        Resource collectorResource = collector.getCollectorResource();
        List<String> collectorIris = instances.getGraph()
                .find(Node.ANY, KosCollectorsTerms.collectorImplementationIdentifier.asNode(), NodeFactory.createLiteral(collectorClassName))
                .mapWith(Triple::getSubject)
                .mapWith(Node::getURI)
                .toList();

        // assert
        Assertions.assertTrue(collectorIris.contains(collectorResource.getURI()),
                collectorResource.getURI() + " not contained in individuals graph IRIs: " + collectorIris);
    }

    /**
     * Runs for each class name found as an implementation identifier in the graph, checks how many
     * individuals carry it, then checks each one against the CLI using the sensitive ontology
     * options for that class.
     */
    @ParameterizedTest
    @MethodSource("getCollectorIndividualImplementationClassNames")
    public void testInstanceCliAlignment(String collectorClassName) {
        // setup
        List<Node> collectorNodes = instances.getGraph()
                .find(Node.ANY, KosCollectorsTerms.collectorImplementationIdentifier.asNode(),
                        NodeFactory.createLiteral(collectorClassName))
                .mapWith(Triple::getSubject)
                .toList();

        // assert
        Assertions.assertEquals(getCollectorInstancePerClassCount(), collectorNodes.size());
        collectorNodes.forEach(collectorNode -> assertInstanceCliAlignment(collectorNode, collectorClassName,
                getSensitiveOntologyOptions().get(collectorClassName)));
    }

    /**
     * The converse check: every class name the subclass lists must appear as an implementation
     * identifier of some individual.
     */
    @ParameterizedTest
    @MethodSource("getCollectorClassNames")
    public void testCliInstanceAlignment(String collectorClassName) {
        // assert
        Assertions.assertTrue(getCollectorIndividualImplementationClassNames().contains(collectorClassName),
                "Collector class without individual in individuals graph: " + collectorClassName);
    }

    /**
     * Defaults to one individual per collector class; override it when a class is deliberately
     * described by several individuals.
     */
    protected int getCollectorInstancePerClassCount() {
        return 1;
    }

    /**
     * Keeps the concrete command classes whose nearest parameterized superclass has the collector
     * among its type arguments. For each match with two or more arguments, the other argument is
     * recorded as a config class. Each match is then instantiated through picocli, and exactly one
     * spec must be named like the individual's collectorName literal.
     */
    protected final AbstractOntologyInstanceSyncTest.CommandSpecAndConfigForCollector getCommandSpecAndConfigForCollectorClass(
            Node collectorNode, String collectorClassName) throws Exception {
        // setup
        List<Class<?>> configClasses = new ArrayList<>();
        Class<?> collectorClass = Class.forName(collectorClassName);
        Assertions.assertTrue(AbstractBaseKosCollector.class.isAssignableFrom(collectorClass));
        log.debug("Testing alignment of collector class " + collectorClass.getName() + " with collector individual " + collectorNode.getURI());

        // act
        class CommandClassInfo {
            Class<?> commandClass;
            Type commandClassGenericSuperclass;
        }
        List<? extends Class<?>> commandClasses = getCommandClasses().stream()
                .filter(potentialCommandClass -> !Modifier.isAbstract(potentialCommandClass.getModifiers()))
                .map(potentialCommandClass -> {
                    CommandClassInfo info = new CommandClassInfo();
                    info.commandClass = potentialCommandClass;
                    Class<?> commandSuperClass = potentialCommandClass.getSuperclass();
                    info.commandClassGenericSuperclass = potentialCommandClass.getGenericSuperclass();
                    // commandSuperClass is always the raw class whose generic form is held, so
                    // each step moves both up one level. Example: Cmd extends Base extends
                    // Generic<Col, Cfg> first yields the plain class Base, then stops at
                    // Generic<Col, Cfg>.
                    while (info.commandClassGenericSuperclass != null &&
                            !(info.commandClassGenericSuperclass instanceof ParameterizedType)) {
                        if (commandSuperClass != null) {
                            info.commandClassGenericSuperclass = commandSuperClass.getGenericSuperclass();
                            commandSuperClass = commandSuperClass.getSuperclass();
                        }
                    }
                    return info;
                })
                .filter(potentialCommandClassInfo -> potentialCommandClassInfo.commandClassGenericSuperclass != null)
                .filter(potentialCommandClassInfo -> {
                    Type[] commandClassTypeArguments =
                            ((ParameterizedType) potentialCommandClassInfo.commandClassGenericSuperclass).getActualTypeArguments();
                    Assertions.assertTrue(commandClassTypeArguments.length > 0,
                            "command class " + potentialCommandClassInfo.commandClass.getName() + " does not have a generic superclass");
                    for (Type commandClassTypeArgument : commandClassTypeArguments) {
                        // An argument such as Col<X> is reduced to its raw class so its name can
                        // be compared with the collector's binary class name.
                        if (commandClassTypeArgument instanceof ParameterizedType parameterizedType) {
                            commandClassTypeArgument = parameterizedType.getRawType();
                        }
                        if (collectorClass.getName().equals(commandClassTypeArgument.getTypeName())) {
                            if (commandClassTypeArguments.length > 1) {
                                // If the first argument's raw type is the collector, the config is
                                // the second argument, otherwise the first. Example: both
                                // Command<Col, Cfg> and Command<Cfg, Col> give Cfg; only positions
                                // 0 and 1 are ever considered.
                                Type configTypeArgument = commandClassTypeArgument.equals(
                                        commandClassTypeArguments[0] instanceof ParameterizedType firstParameterizedType ?
                                                firstParameterizedType.getRawType() : commandClassTypeArguments[0]) ?
                                        commandClassTypeArguments[1] : commandClassTypeArguments[0];
                                // The chosen argument must be a plain Class; a parameterized or
                                // wildcard type here fails the cast with ClassCastException.
                                Class<?> typeClass = (Class<?>) configTypeArgument;
                                Assertions.assertTrue(BaseKosCollectorConfig.class.isAssignableFrom(typeClass), "Config class for " +
                                        collectorClass.getSimpleName() + " is not a type argument");
                                // Added for every command that matches by type, before the
                                // spec-name filter below, so the list can hold more entries than
                                // the one spec returned.
                                configClasses.add(typeClass);
                            }
                            return true;
                        }
                    }
                    return false;
                })
                .map(potentialCommandClassInfo -> potentialCommandClassInfo.commandClass)
                .toList();

        Assertions.assertTrue(commandClasses.size() > 0, "collector class " + collectorClass.getName() + " doesn't have a command " +
                "with which it is parameterized");
        // Each command needs a no-arg constructor; picocli builds its spec from the annotations,
        // and only specs whose name equals the individual's collectorName literal are kept.
        List<CommandLine.Model.CommandSpec> specs = commandClasses.stream()
                .map(commandClass -> new CommandLine(newInstanceSneakily(commandClass)).getCommandSpec())
                .filter(commandSpec -> commandSpec.name().equals(getLiteralObjectOf(collectorNode, KosCollectorsTerms.collectorName.asNode())))
                .toList();
        Assertions.assertEquals(1, specs.size(), "collector class " + collectorClassName +
                " does not have exactly one command with which it is parameterized: " +
                specs.stream().map(CommandLine.Model.CommandSpec::name).toList());
        AbstractOntologyInstanceSyncTest.CommandSpecAndConfigForCollector result =
                new AbstractOntologyInstanceSyncTest.CommandSpecAndConfigForCollector();
        result.commandSpec = specs.get(0);
        result.configClasses = configClasses;
        return result;
    }

    /**
     * Only the first config class is used, and an empty list yields an empty set. A field counts
     * when it carries both annotations and its name is not in EXCLUDED_FROM_SENSITIVE; its option
     * IRI is collected. Example: for Config extends Base, the hierarchy is Config, Base, Object
     * and the field scans overlap, but the set collapses the repeated IRIs.
     */
    protected final Set<String> getSensitiveCliOptions(List<Class<?>> configClasses) {
        return configClasses.stream().findFirst()
                .map(configClass -> {
                    List<Class<?>> classHierarchy = getClassHierarchy(configClass);
                    return classHierarchy.stream().flatMap(c -> {
                        List<Field> fields = getDeclaredInheritedFields(new ArrayList<>(), c);
                        return fields.stream().filter(field ->
                                        field.isAnnotationPresent(ExcludedCollectorConfigurationProperty.class) &&
                                                !EXCLUDED_FROM_SENSITIVE.contains(field.getName()) &&
                                                field.isAnnotationPresent(CollectorConfigurationOptionIri.class))
                                .map(field -> field.getAnnotation(CollectorConfigurationOptionIri.class).value());
                    })
                            .collect(Collectors.toSet());
                })
                .orElse(new HashSet<>());
    }

    /**
     * Returns the class first and its superclasses upward, ending with Object for ordinary
     * classes.
     */
    private List<Class<?>> getClassHierarchy(Class<?> clazz) {
        List<Class<?>> classHierarchy = new ArrayList<>();
        Class<?> currentClass = clazz;
        while (currentClass != null) {
            classHierarchy.add(currentClass);
            currentClass = currentClass.getSuperclass();
        }
        return classHierarchy;
    }

    /**
     * Appends into the caller's list and returns it, with the type's own fields before those of
     * its superclasses, recursing until a class has no superclass.
     */
    private static List<Field> getDeclaredInheritedFields(List<Field> fields, Class<?> type) {
        fields.addAll(Arrays.asList(type.getDeclaredFields()));

        if (type.getSuperclass() != null) {
            getDeclaredInheritedFields(fields, type.getSuperclass());
        }

        return fields;
    }

    /**
     * Assumes every implementation-identifier object is a literal. Returning a set means several
     * individuals of one class yield a single test case, whose count is checked inside the test.
     */
    private Set<String> getCollectorIndividualImplementationClassNames() {
        return instances.getGraph().find(Node.ANY, KosCollectorsTerms.collectorImplementationIdentifier.asNode(), Node.ANY)
                .mapWith(Triple::getObject)
                .mapWith(Node::getLiteral)
                .mapWith(LiteralLabel::toString)
                .toSet();
    }

    /**
     * Lombok rethrows the checked reflection exceptions undeclared, so this works inside stream
     * lambdas; the class needs an accessible no-arg constructor.
     */
    @SneakyThrows
    protected static Object newInstanceSneakily(Class<?> c) {
        return c.getDeclaredConstructor().newInstance();
    }

    /**
     * Delegates by name for classes found by a ClassGraph scan.
     */
    @SneakyThrows
    protected static Class<?> classForNameSneakily(ClassInfo classInfo) {
        return classForNameSneakily(classInfo.getName());
    }

    /**
     * Class.forName also initializes the class, running its static initializers.
     */
    @SneakyThrows
    private static Class<?> classForNameSneakily(String className) {
        return Class.forName(className);
    }

}
