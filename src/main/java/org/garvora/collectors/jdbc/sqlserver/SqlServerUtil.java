package org.garvora.collectors.jdbc.sqlserver;

public final class SqlServerUtil {

    static final int DEFAULT_PORT = 1433;

    public static String makeJdbcUrl(String host, Integer port, String database) {
        return "jdbc:sqlserver://%s:%d".formatted(host, port == null ? DEFAULT_PORT : port)
                + (database == null ? "" : ";databaseName=" + database);
    }
}
