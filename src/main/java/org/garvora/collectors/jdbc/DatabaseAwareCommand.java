/*
 * Lets callers swap how the command's collector connects, such as a test factory in place of
 * DriverManager.
 */
package org.garvora.collectors.jdbc;

/**
 * A command whose collector opens JDBC connections through a replaceable factory.
 */
public interface DatabaseAwareCommand {

    ConnectionFactory getConnectionFactory();

    void setConnectionFactory(ConnectionFactory connectionFactory);
}
