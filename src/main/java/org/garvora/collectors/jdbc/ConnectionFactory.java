/*
 * Being a single-method interface, it accepts a lambda or method reference as the factory;
 * DefaultConnectionFactory goes through DriverManager.
 */
package org.garvora.collectors.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Source of JDBC connections, so that collectors and tests can choose how a URL is connected.
 */
@FunctionalInterface
public interface ConnectionFactory {

    Connection getConnection(String jdbcUrl, Properties connectionProperties) throws SQLException;
}
