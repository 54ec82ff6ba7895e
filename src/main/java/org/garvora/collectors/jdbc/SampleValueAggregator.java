/*
 * Collects up to ten distinct values in first-seen order and writes each as a kos:sampleValue of
 * the column.
 */
package org.garvora.collectors.jdbc;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.jena.graph.Node;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.garvora.KosTerms;

/**
 * Keeps the first distinct values seen, up to a bound, as sample values of the column.
 */
public class SampleValueAggregator implements Aggregator {

    static final int MAX_SAMPLE_VALUES = 10;

    private final Set<Node> sampleValues = new LinkedHashSet<>();

    @Override
    public void register(Node value) {
        // Checking the size first stops growth at ten. A repeat of a held value leaves the set
        // unchanged, so a, a, b keeps a, b.
        if (sampleValues.size() < MAX_SAMPLE_VALUES) {
            sampleValues.add(value);
        }
    }

    @Override
    public void emit(Model model, JdbcDialect dialect, String typeName, int decimalDigits, Resource column) {
        sampleValues.forEach(value -> model.add(column, KosTerms.sampleValue, model.asRDFNode(value)));
    }
}
