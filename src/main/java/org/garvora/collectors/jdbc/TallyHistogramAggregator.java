/*
 * Tallies values in a sorted map during the scan. emit then writes up to 20 blank-node tallies,
 * each typed kos:ValueTally with its value and count, ordered by descending count.
 */
package org.garvora.collectors.jdbc;

import java.util.Map;
import java.util.TreeMap;

import org.apache.jena.datatypes.RDFDatatype;
import org.apache.jena.datatypes.TypeMapper;
import org.apache.jena.graph.Node;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;
import org.garvora.KosTerms;

/**
 * Counts how often each value occurs and writes the most frequent values with their counts.
 * Numeric values are tallied as numbers, so 1 and 1.0 count as one value.
 */
public class TallyHistogramAggregator implements Aggregator {

    static final int MAX_TALLIES = 20;
    /** Values first seen after this many distinct ones are not tallied. */
    static final int MAX_DISTINCT_VALUES = 10000;

    /**
     * Set by the caller; when true, every lexical form must parse as a double.
     */
    private final boolean numeric;
    /**
     * Looked up from the Java value type once; every written tally value carries this datatype.
     */
    private final RDFDatatype valueDatatype;
    // sorted by value, so equal counts are written in value order
    private final Map<Object, Long> tallies = new TreeMap<>();

    /**
     * @param numeric whether values are tallied as numbers rather than as text
     * @param valueType the Java type of the tallied values, which gives the datatype of the written values
     */
    public TallyHistogramAggregator(boolean numeric, Class<?> valueType) {
        this.numeric = numeric;
        this.valueDatatype = TypeMapper.getInstance().getTypeByClass(valueType);
    }

    @Override
    public void register(Node value) {
        String lexicalForm = value.getLiteralLexicalForm();
        // Numeric values become Double keys, so 1 and 1.0 share one tally. A lexical form that
        // does not parse throws NumberFormatException.
        Object key = numeric ? Double.valueOf(lexicalForm) : lexicalForm;
        // Once 10000 distinct keys are held, new values are dropped, but values already held keep
        // counting.
        if (tallies.size() < MAX_DISTINCT_VALUES || tallies.containsKey(key)) {
            tallies.merge(key, 1L, Long::sum);
        }
    }

    @Override
    public void emit(Model model, JdbcDialect dialect, String typeName, int decimalDigits, Resource column) {
        // The sort is stable, so ties keep the map's key order: counts a=3, b=3, c=1 are written
        // as a, b, c.
        tallies.entrySet().stream()
                .sorted(Map.Entry.<Object, Long>comparingByValue().reversed())
                .limit(MAX_TALLIES)
                .forEach(tally -> {
                    Resource valueTally = model.createResource();
                    model.add(column, KosTerms.hasValueTally, valueTally);
                    model.add(valueTally, RDF.type, KosTerms.ValueTally);
                    model.add(valueTally, KosTerms.tallyValue, model.createTypedLiteral(tally.getKey(), valueDatatype));
                    model.add(valueTally, KosTerms.tallyCount, model.createTypedLiteral(tally.getValue()));
                });
    }
}
