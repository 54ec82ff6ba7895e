package org.garvora.collectors.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around a JDBC connection that validates and reconnects as necessary
 *
 * The {@link #getConnection()} method should be called any time access to the underlying
 * connection object is needed
 *
 *
 */
public class ResilientConnection implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(ResilientConnection.class);
    /**
     * isValid may wait up to this many seconds, so getConnection can block for two
     * minutes on an unresponsive database.
     */
    private static final int VALIDATION_TIMEOUT_SECONDS = 120;

    private final ConnectionFactory connectionFactory;
    private final String jdbcUrl;
    private final Properties connectionProperties;

    private Connection connection;

    /**
     * Creates a resilient jdbc connection
     *
     * @param connectionFactory factory used to establish and re-establish the connection
     * @param jdbcUrl connection URL
     * @param username connection username
     * @param password connection password
     */
    public ResilientConnection(ConnectionFactory connectionFactory, String jdbcUrl, String username, String password) {
        this.connectionFactory = connectionFactory;
        this.jdbcUrl = jdbcUrl;

        // "user" and "password" are the standard JDBC property keys. Null values are skipped
        // because Properties, being a Hashtable, throws NullPointerException on a null value.
        this.connectionProperties = new Properties();
        if (username != null) {
            connectionProperties.put("user", username);
        }
        if (password != null) {
            connectionProperties.put("password", password);
        }
    }

    /**
     * Creates a resilient jdbc connection with a {@link DefaultConnectionFactory} as its connection factory
     *
     * @param jdbcUrl connection URL
     * @param username connection username
     * @param password connection password
     */
    public ResilientConnection(String jdbcUrl, String username, String password) {
        this(new DefaultConnectionFactory(), jdbcUrl, username, password);
    }

    /**
     * Creates a resilient jdbc connection from the given connection properties
     *
     * @param connectionFactory factory used to establish and re-establish the connection
     * @param jdbcUrl connection URL
     * @param connectionProperties other connection properties
     */
    public ResilientConnection(ConnectionFactory connectionFactory, String jdbcUrl, Properties connectionProperties) {
        this.connectionFactory = connectionFactory;
        this.jdbcUrl = jdbcUrl;
        // The caller's Properties object is kept as given, so later changes to it affect every
        // reconnection.
        this.connectionProperties = connectionProperties;
    }

    /**
     * Establish the connection
     * @throws SQLException if we cannot connect
     */
    public void connect() throws SQLException {
        // Replaces the field without closing the previous connection; checkConnection only calls
        // this once the old one is missing, closed or already closed here.
        connection = connectionFactory.getConnection(jdbcUrl, connectionProperties);
        log.debug("Creating connection " + connection);
    }

    /**
     * Gets the connection, establishing it if it is not created, is closed or is invalid
     * @return the connection
     * @throws SQLException if we cannot connect
     */
    public Connection getConnection() throws SQLException {
        checkConnection();
        return connection;
    }

    /**
     * Checks that the connection is valid, reconnecting if it is not
     * @throws SQLException if errors
     */
    private void checkConnection() throws SQLException {
        // The order matters: isValid is only reached for a connection that exists and is still
        // open.
        if (connection == null) {
            connect();
        } else if (connection.isClosed()) {
            log.debug("The current database connection (" + connection + ") has closed. Attempting to establish a new connection.");
            connect();
        } else if (!connection.isValid(VALIDATION_TIMEOUT_SECONDS)){
            // A failure to close is logged and ignored so that a new connection is still
            // attempted.
            try {
                connection.close();
            } catch (SQLException e) {
                log.warn("The current database connection (" + connection + ") is invalid, but an error occurred while attempting to close it. " +
                        "The collector will establish a new connection and attempt to continue.", e);
            }
            log.debug("The current database connection (" + connection + ") is was invalid according to the database response to the jdbc driver. " +
                    "Attempting to establish a new connection.");
            connect();
        }
    }

    /**
     * Closes the connection, if it is open
     *
     * @throws SQLException on errors
     */
    @Override
    public void close() throws SQLException {
        // Does nothing when there is no connection or it is closed; an open connection is closed
        // whether or not it is valid.
        if (connection != null && !connection.isClosed()) {
            log.debug("Closing connection " + connection);
            connection.close();
        }
    }
}
