/*
 * Runs a SPARQL query string or parsed query over a model and returns the result model, choosing
 * DESCRIBE or CONSTRUCT execution by the query's type.
 */
package org.garvora.util;

import org.apache.jena.query.Query;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.rdf.model.Model;

/**
 * Runs CONSTRUCT or DESCRIBE queries against a model and returns the resulting model.
 */
public class SparqlUtil {

    public static Model executeSparqlQuery(String query, Model model) {
        // Invalid SPARQL fails here with a parse exception, before anything runs.
        return executeSparqlQuery(QueryFactory.create(query), model);
    }

    public static Model executeSparqlQuery(Query query, Model model) {
        try (QueryExecution execution = QueryExecutionFactory.create(query, model)) {
            // Any query that is not DESCRIBE goes to execConstruct, so a SELECT or ASK fails there
            // instead of returning results.
            return query.isDescribeType() ? execution.execDescribe() : execution.execConstruct();
        }
    }
}
