package org.garvora.collectors.jdbc.redshift;

public final class RedshiftUtil {

    static final int DEFAULT_PORT = 5439;

    public static String makeJdbcUrl(String host, Integer port, String database) {
        return "jdbc:redshift://%s:%d/%s".formatted(host, port == null ? DEFAULT_PORT : port, database == null ? "" : database);
    }
}
