/*
 * Builds MySQL JDBC URLs, filling in port 3306 when none is given.
 */
package org.garvora.collectors.jdbc.mysql;

public final class MySqlUtil {

    static final int DEFAULT_PORT = 3306;

    /**
     * A null database gives a URL for the server alone: jdbc:mysql://host:3306/
     */
    public static String makeJdbcUrl(String host, Integer port, String database) {
        return "jdbc:mysql://%s:%d/%s".formatted(host, port == null ? DEFAULT_PORT : port, database == null ? "" : database);
    }
}
