/*
 * Static RDF helpers over Jena: typed literals for URLs and numbers, Turtle reading and writing of
 * graphs, and pruning of namespace prefixes a model no longer uses.
 */
package org.garvora.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.sparql.graph.GraphFactory;

/**
 * RDF helpers. Files and streams are read and written as Turtle.
 */
public class RdfUtil {

    /**
     * toURI throws URISyntaxException for a URL that is not a valid URI, for example one with an
     * unescaped space.
     */
    public static Literal makeAnyUriLiteral(Model model, URL url) throws URISyntaxException {
        return model.createTypedLiteral(url.toURI().toString(), XSDDatatype.XSDanyURI);
    }

    /**
     * Java numbers keep their own XSD type (Integer gives xsd:int, BigDecimal xsd:decimal). Any
     * other value is written as xsd:decimal, or as xsd:double when BigDecimal cannot read it
     * (such as "NaN").
     */
    public static Node nodeForNumericValue(Object value) {
        if (value instanceof Number) {
            return ResourceFactory.createTypedLiteral(value).asNode();
        }
        // A null value throws NullPointerException at toString, which the catch below does not
        // handle.
        try {
            // toPlainString avoids exponent notation: the string "1E+3" becomes the xsd:decimal
            // literal "1000".
            return NodeFactory.createLiteral(new BigDecimal(value.toString()).toPlainString(), XSDDatatype.XSDdecimal);
        } catch (NumberFormatException e) {
            return NodeFactory.createLiteral(value.toString(), XSDDatatype.XSDdouble);
        }
    }

    public static Graph read(InputStream in) {
        Graph graph = GraphFactory.createDefaultGraph();
        // Each call returns a new in-memory graph; Turtle syntax errors propagate as Jena
        // exceptions.
        RDFDataMgr.read(graph, in, Lang.TURTLE);
        return graph;
    }

    public static Graph readFile(File file) {
        Graph graph = GraphFactory.createDefaultGraph();
        // RDFDataMgr opens the file from its path, and Turtle is used whatever the file extension.
        RDFDataMgr.read(graph, file.getPath(), Lang.TURTLE);
        return graph;
    }

    public static void write(File file, Graph graph) {
        // An existing file is overwritten, and try-with-resources closes the stream even when
        // writing fails.
        try (OutputStream out = new FileOutputStream(file)) {
            RDFDataMgr.write(out, graph, Lang.TURTLE);
        } catch (IOException e) {
            // Checked failures from opening, writing or closing are rethrown unchecked, so callers
            // need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Drops every prefix whose namespace starts no IRI or datatype IRI used in the model.
     */
    public static void removeUnusedNamespacePrefixes(Model model) {
        Set<String> iris = new HashSet<>();
        // Collects IRIs from every triple position plus literal datatype IRIs, so a prefix used
        // only for datatypes, such as xsd, is kept; blank nodes add nothing.
        model.getGraph().find().forEachRemaining(t -> Stream.of(t.getSubject(), t.getPredicate(), t.getObject())
                .forEach(n -> {
                    if (n.isURI()) {
                        iris.add(n.getURI());
                    } else if (n.isLiteral()) {
                        iris.add(n.getLiteralDatatypeURI());
                    }
                }));
        // A copy of the prefix map is iterated, so removeNsPrefix inside the loop never changes
        // the map being walked.
        new HashMap<>(model.getNsPrefixMap()).forEach((prefix, ns) -> {
            // A namespace counts as used when any collected IRI starts with it: a namespace ending
            // "/ex/" stays if an IRI ending "/ex/a" occurs.
            if (iris.stream().noneMatch(iri -> iri != null && iri.startsWith(ns))) {
                model.removeNsPrefix(prefix);
            }
        });
    }
}
