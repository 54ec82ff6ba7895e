/*
 * Hashes each registered value's lexical form with 32 seeded functions, and each slot keeps the
 * smallest hash seen for its function.
 */
package org.garvora.collectors.jdbc;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.jena.graph.Node;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.garvora.KosTerms;

/**
 * Builds a MinHash signature of the column's value set, so that columns holding similar values can
 * be found by comparing signatures. The signature is written as comma-separated integers, one per
 * hash function.
 */
public class MinhashAggregator implements Aggregator {

    static final int SIGNATURE_SIZE = 32;

    /**
     * Function i is Murmur3 32-bit seeded with i, so the seeds run from 0 to 31 and never change.
     * This keeps signatures comparable between columns and runs.
     */
    private static final List<HashFunction> HASH_FUNCTIONS = IntStream.range(0, SIGNATURE_SIZE)
            .mapToObj(Hashing::murmur3_32_fixed)
            .toList();

    private final int[] signature = new int[SIGNATURE_SIZE];
    private boolean empty = true;

    public MinhashAggregator() {
        // MAX_VALUE is the identity for min, so the first value sets every slot.
        Arrays.fill(signature, Integer.MAX_VALUE);
    }

    @Override
    public void register(Node value) {
        String lexicalForm = value.getLiteralLexicalForm();
        for (int i = 0; i < SIGNATURE_SIZE; i++) {
            // A duplicate cannot change any slot, so the signature depends only on the set of
            // distinct lexical forms; 1 and 1.0 hash differently.
            signature[i] = Math.min(signature[i], HASH_FUNCTIONS.get(i).hashString(lexicalForm, StandardCharsets.UTF_8).asInt());
        }
        empty = false;
    }

    @Override
    public void emit(Model model, JdbcDialect dialect, String typeName, int decimalDigits, Resource column) {
        // A column with no registered values writes nothing, rather than a signature of MAX_VALUE
        // entries.
        if (!empty) {
            model.add(column, KosTerms.minhashSignature,
                    Arrays.stream(signature).mapToObj(Integer::toString).collect(Collectors.joining(",")));
        }
    }
}
