package org.garvora.collectors.jdbc.postgres;

public final class PostgresUtil {

    static final int DEFAULT_PORT = 5432;

    public static String makeJdbcUrl(String host, Integer port, String database) {
        return "jdbc:postgresql://%s:%d/%s".formatted(host, port == null ? DEFAULT_PORT : port, database == null ? "" : database);
    }
}
