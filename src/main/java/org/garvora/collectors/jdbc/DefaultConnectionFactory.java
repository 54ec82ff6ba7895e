/*
 * Hands the URL and properties to DriverManager, which tries each registered driver in turn and
 * throws SQLException when none accepts the URL.
 */
package org.garvora.collectors.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Connects through the drivers registered with the DriverManager.
 */
public class DefaultConnectionFactory implements ConnectionFactory {

    @Override
    public Connection getConnection(String jdbcUrl, Properties connectionProperties) throws SQLException {
        return DriverManager.getConnection(jdbcUrl, connectionProperties);
    }
}
