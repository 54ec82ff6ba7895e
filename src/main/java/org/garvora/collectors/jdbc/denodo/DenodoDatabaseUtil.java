package org.garvora.collectors.jdbc.denodo;

public final class DenodoDatabaseUtil {

    /**
     * Without a port, so the driver's default port applies.
     */
    public static String getJdbcUrl(String host, String databaseName) {
        return "jdbc:denodo://%s/%s".formatted(host, databaseName == null ? "" : databaseName);
    }
}
