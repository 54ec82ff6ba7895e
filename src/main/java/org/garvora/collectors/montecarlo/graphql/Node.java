/*
 * Requires only getId; WarehouseTable implements it by returning its id field.
 */
package org.garvora.collectors.montecarlo.graphql;

/**
 * Node interface
 */
public interface Node {

    String getId();

}
