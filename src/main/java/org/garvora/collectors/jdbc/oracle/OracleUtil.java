/*
 * Builds Oracle thin-driver URLs and reads column metadata from DBA_TAB_COLUMNS. The result set is
 * shaped like DatabaseMetaData.getColumns, so callers read both sources the same way. When the
 * view cannot be queried, the driver's getColumns is used instead.
 */
package org.garvora.collectors.jdbc.oracle;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OracleUtil {
    private static final Logger log = LoggerFactory.getLogger(OracleUtil.class);

    static final int DEFAULT_PORT = 1521;

    /**
     * Columns of DBA_TAB_COLUMNS under the labels of DatabaseMetaData.getColumns, with DATA_TYPE
     * mapped to java.sql.Types. REMARKS is always NULL; comments are harvested separately.
     */
    private static final String COLUMNS_QUERY = """
            SELECT NULL AS table_cat, c.owner AS table_schem, c.table_name, c.column_name,
                   CASE WHEN c.data_type LIKE 'TIMESTAMP%%' THEN 93
                        ELSE DECODE(c.data_type, 'CHAR', 1, 'VARCHAR2', 12, 'NCHAR', -15, 'NVARCHAR2', -9, 'NUMBER', 2,
                                    'FLOAT', 6, 'DATE', 93, 'CLOB', 2005, 'NCLOB', 2011, 'BLOB', 2004, 'RAW', -3, 'LONG', -1,
                                    1111) END AS data_type,
                   c.data_type AS type_name, NVL(c.data_precision, c.data_length) AS column_size,
                   c.data_scale AS decimal_digits, DECODE(c.nullable, 'N', 0, 1) AS nullable,
                   NULL AS remarks, c.data_default AS column_def, c.column_id AS ordinal_position
            FROM DBA_TAB_COLUMNS c
            WHERE c.owner = ?%s
            ORDER BY c.table_name, c.column_id""";

    /**
     * A private constructor, because only the static members are used.
     */
    private OracleUtil() {
    }

    /**
     * Thin-driver URL: jdbc:oracle:thin:@//host:1521/service, or jdbc:oracle:thin:@host:1521:SID in
     * SID mode. A null port is 1521. Unless timezoneAsRegion, the session time zone is sent as an
     * offset (oracle.jdbc.timezoneAsRegion=false), for servers that do not know the client's region.
     */
    public static String makeJdbcUrl(String host, Integer port, String database, boolean sidMode, boolean timezoneAsRegion) {
        int p = port == null ? DEFAULT_PORT : port;
        // For example, host db, a null port and database ORCL give
        // jdbc:oracle:thin:@//db:1521/ORCL, or jdbc:oracle:thin:@db:1521:ORCL in SID mode.
        String url = sidMode ? "jdbc:oracle:thin:@%s:%d:%s".formatted(host, p, database) : "jdbc:oracle:thin:@//%s:%d/%s".formatted(host, p, database);
        return timezoneAsRegion ? url : url + "?oracle.jdbc.timezoneAsRegion=false";
    }

    /**
     * The columns of one table, or of the whole schema when table is null, from DBA_TAB_COLUMNS.
     * Without access to that view the driver's getColumns answers instead. The result set's
     * statement is closed with it.
     */
    public static ResultSet getColumnsResultSet(DatabaseMetaData databaseMetaData, Statement s, String schema, String table) throws SQLException {
        PreparedStatement ps = null;
        try {
            // formatted fills %s with the optional table filter and turns %% into %, so the LIKE
            // pattern becomes TIMESTAMP%. The statement s is used only to reach its connection.
            ps = s.getConnection().prepareStatement(COLUMNS_QUERY.formatted(table != null ? " AND c.table_name = ?" : ""));
            // Parameter 1 is always the owner; parameter 2 exists only when the table filter was
            // added.
            ps.setString(1, schema);
            if (table != null) {
                ps.setString(2, table);
            }
            // Closing the returned result set also closes this statement, so the caller owns only
            // the result set.
            ps.closeOnCompletion();
            return ps.executeQuery();
        } catch (SQLException e) {
            // Closes the statement when preparing succeeded but setting or executing failed; ps is
            // null if prepareStatement itself threw.
            if (ps != null) {
                ps.close();
            }
            log.debug("Unable to query DBA_TAB_COLUMNS for schema {}; the driver's column metadata is used instead. Error message: {}",
                    schema, e.getMessage() != null ? e.getMessage().trim() : "no message provided");
            // The driver call takes schema and table as LIKE patterns, whereas the query compares
            // them exactly. A failure here propagates to the caller.
            return databaseMetaData.getColumns(null, schema, table, null);
        }
    }
}
