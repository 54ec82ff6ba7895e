/*
 * Implementations are given a connection source and a database through init, then answer
 * getTableAccess for each database, schema and table. DEFAULT ignores both calls and always
 * answers ACCESSIBLE.
 */
package org.garvora.collectors.jdbc.parsing;

import java.sql.SQLException;

/**
 * Tells whether the collector's credential can read a table.
 */
public interface AccessResolver {

    enum AccessLevel { ACCESSIBLE, NOT_ACCESSIBLE }

    /**
     * Treats every table as accessible.
     */
    AccessResolver DEFAULT = new AccessResolver() {
        @Override
        public void init(ConnectionProvider connectionProvider, String database) {
        }

        @Override
        public AccessLevel getTableAccess(String database, String schema, String table) {
            return AccessLevel.ACCESSIBLE;
        }
    };

    /**
     * Both methods declare SQLException, so callers must handle a failed lookup.
     */
    void init(ConnectionProvider connectionProvider, String database) throws SQLException;

    AccessLevel getTableAccess(String database, String schema, String table) throws SQLException;
}
