/*
 * Single-method factory, usable as a lambda, that yields a ResilientConnection or throws
 * SQLException.
 */
package org.garvora.collectors.jdbc.parsing;

import java.sql.SQLException;

import org.garvora.collectors.jdbc.ResilientConnection;

/**
 * Opens a connection when asked, so parsing and resolution connect only when they need to.
 */
@FunctionalInterface
public interface ConnectionProvider {

    ResilientConnection getResilientConnection() throws SQLException;
}
