/*
 * Jackson target for a dbt catalog.json, keeping relations and their columns as the warehouse
 * reported them; members left out of the JSON stay as empty maps.
 */
package org.garvora.collectors.dbt.model;

import java.util.Map;

import lombok.Getter;

/**
 * The parts of a dbt catalog.json that the collectors read: the columns of each relation as the
 * warehouse reported them, keyed by unique id.
 */
@Getter
public class DbtCatalog {
    /**
     * Models and other nodes; sources sit in the map below.
     */
    private Map<String, Table> nodes = Map.of();
    private Map<String, Table> sources = Map.of();

    @Getter
    public static class Table {
        private Map<String, Column> columns = Map.of();
    }

    @Getter
    public static class Column {
        private String name;
        private String type;
        /**
         * Position of the column as the catalog reports it.
         */
        private Integer index;
        private String comment;
    }
}
