/*
 * Implementations keep mutable state for one column, so each column needs its own instance; the
 * shown ones read each value's literal lexical form.
 */
package org.garvora.collectors.jdbc;

import org.apache.jena.graph.Node;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;

/**
 * Collects the non-null values of one column during the statistics scan, then writes what it
 * gathered about the column.
 */
public interface Aggregator {

    void register(Node value);

    void emit(Model model, JdbcDialect dialect, String typeName, int decimalDigits, Resource column);
}
