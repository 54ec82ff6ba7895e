/*
 * Abstracts the metadata lookup that lists a table's columns. ColumnInfo.fromResultSet turns a
 * getColumns-shaped result set into immutable rows, each tagged with the synonym name passed in.
 */
package org.garvora.collectors.jdbc.parsing;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.Value;

/**
 * Finds the columns of a table in the database.
 */
public interface ColumnFinder {

    List<ColumnInfo> findColumns(ConnectionProvider connectionProvider, String database, String schema, String table) throws SQLException;

    /**
     * One column of a table. The synonym name is set when the table was found through a synonym.
     */
    @Value
    class ColumnInfo {
        String databaseName;
        String schemaName;
        String tableName;
        String columnName;
        String tableSynonymName;

        /**
         * Reads the rows after the cursor's position, by the labels of DatabaseMetaData.getColumns.
         */
        public static List<ColumnInfo> fromResultSet(ResultSet rs, String tableSynonymName) throws SQLException {
            // The result set is read to its end but not closed, so closing it stays with the
            // caller; if no rows remain, the list is empty.
            List<ColumnInfo> ret = new ArrayList<>();
            while (rs.next()) {
                ret.add(new ColumnInfo(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"),
                        rs.getString("TABLE_NAME"), rs.getString("COLUMN_NAME"), tableSynonymName));
            }
            return ret;
        }
    }
}
