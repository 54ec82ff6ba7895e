// Stand-in for the Oracle JDBC thin driver: accepts jdbc:oracle:thin:@//host:port/SERVICE and jdbc:oracle:thin:@host:port:SID
// and hands on to an in-memory H2 database in Oracle mode, one per service name, made on first use from
// stubs/oracle/dictionary.sql (the DBA_*/ALL_* views) and stubs/oracle/<service>.sql (the made-up database; FREEPDB1).
// Host and port are ignored; user and password are checked by H2 against the users of the data script ("sys as sysdba"
// connects as SYS/change_on_install). Like the Oracle driver, the metadata calls ignore the catalog and report TABLE
// and Oracle type names. `main [SERVICE [USER PASSWORD]]` loads a database and lists its objects.
package stubs.oracle;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.jdbc.StubDriver;

public class OracleStubDriver extends StubDriver {
    private static final String PREFIX = "jdbc:oracle:thin:@";
    private static final Pattern URL = Pattern.compile("jdbc:oracle:thin:@(?://[^/:?]+(?::\\d+)?/|[^/:?]+(?::\\d+)?:)(\\w+)(\\?.*)?");
    private static final String SYS_PASSWORD = "change_on_install";
    private static final Map<String, String> ORACLE_NAMES = Map.of("BASE TABLE", "TABLE", "CHARACTER VARYING", "VARCHAR2",
            "CHARACTER", "CHAR", "NUMERIC", "NUMBER", "DECFLOAT", "NUMBER", "TIMESTAMP", "DATE", "CHARACTER LARGE OBJECT", "CLOB");
    private static final Set<String> LOADED = new HashSet<>();
    private static final org.h2.Driver H2 = new org.h2.Driver();

    static {
        register(new OracleStubDriver(), PREFIX + "//localhost:1521/FREEPDB1");
    }

    public OracleStubDriver() {
        super(PREFIX);
    }

    public static void main(String[] args) throws Exception {
        String service = args.length > 0 ? args[0] : "FREEPDB1";
        try (Connection conn = DriverManager.getConnection(PREFIX + "//localhost:1521/" + service,
                args.length > 2 ? args[1] : "system", args.length > 2 ? args[2] : "manager");
                ResultSet rs = conn.createStatement().executeQuery("SELECT OWNER, OBJECT_TYPE, OBJECT_NAME FROM ALL_OBJECTS ORDER BY 1, 2, 3")) {
            while (rs.next()) {
                System.out.println(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
            }
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher m = URL.matcher(url);
        if (!m.matches()) {
            // Only the two host:port forms match. A full (DESCRIPTION=...) connect descriptor or a
            // TNS alias, which the Oracle thin driver accepts, fails here, and anything after ? is
            // matched but ignored.
            throw new SQLException("ORA-12262: Cannot resolve the connect descriptor " + url.substring(PREFIX.length()));
        }
        String h2Url = "jdbc:h2:mem:" + m.group(1).toUpperCase() + ";MODE=Oracle";
        load(h2Url, m.group(1).toUpperCase());
        Properties h2Info = new Properties();
        String user = info.getProperty("user", "").replaceFirst("(?i)\\s+as\\s+sysdba$", "");
        h2Info.setProperty("user", user);
        h2Info.setProperty("password", info.getProperty("password", ""));
        Connection conn;
        try {
            conn = H2.connect(h2Url + ";SCHEMA_SEARCH_PATH=SYS", h2Info);
        } catch (SQLException e) {
            // Only a wrong user or password becomes an ORA- error. Every other H2 failure reaches
            // the caller with H2's own message and code, unlike the Oracle driver, whose server
            // errors carry ORA- codes.
            throw e.getErrorCode() == org.h2.api.ErrorCode.WRONG_USER_OR_PASSWORD
                    ? new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017, e) : e;
        }
        try {
            // the current schema is the user's own, as on Oracle
            conn.setSchema(user.toUpperCase());
        } catch (SQLException e) {
            // a user without a schema of its own stays in PUBLIC
        }
        return proxy(Connection.class, (method, args) -> {
            Object ret = invoke(conn, method, args);
            return method.getName().equals("getMetaData") ? wrap((DatabaseMetaData) ret) : ret;
        });
    }

    /**
     * Makes the database on first use: the dictionary, the data script, then a DBA_* view over each ALL_* for admins.
     */
    private static synchronized void load(String h2Url, String service) throws SQLException {
        if (LOADED.contains(service)) {
            return;
        }
        String script = "/stubs/oracle/" + service.toLowerCase() + ".sql";
        if (OracleStubDriver.class.getResource(script) == null) {
            throw new SQLException("ORA-12514: Cannot connect to database. Service " + service + " is not registered with the listener.");
        }
        Properties sys = new Properties();
        sys.setProperty("user", "SYS");
        sys.setProperty("password", SYS_PASSWORD);
        try (Connection conn = H2.connect(h2Url + ";DB_CLOSE_DELAY=-1", sys); Statement s = conn.createStatement()) {
            s.execute("RUNSCRIPT FROM 'classpath:/stubs/oracle/dictionary.sql'");
            s.execute("RUNSCRIPT FROM 'classpath:" + script + "'");
            List<String> views = new ArrayList<>();
            try (ResultSet rs = s.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'SYS' AND TABLE_NAME LIKE 'ALL!_%' ESCAPE '!'")) {
                while (rs.next()) {
                    views.add(rs.getString(1).substring("ALL_".length()));
                }
            }
            for (String view : views) {
                s.execute("GRANT SELECT ON SYS.ALL_" + view + " TO PUBLIC");
                s.execute("CREATE VIEW SYS.DBA_" + view + " AS SELECT * FROM SYS.ALL_" + view);
            }
        }
        LOADED.add(service);
    }

    /**
     * HR.GET_DEPT_NAME of FREEPDB1, as an H2 function.
     */
    public static String getDeptName(Connection conn, BigDecimal departmentId) throws SQLException {
        try (PreparedStatement s = conn.prepareStatement("SELECT DEPARTMENT_NAME FROM HR.DEPARTMENTS WHERE DEPARTMENT_ID = ?")) {
            s.setBigDecimal(1, departmentId);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Ignores the catalog argument, leaves out INFORMATION_SCHEMA (and synonyms from getColumns, as the Oracle driver
     * does by default) and gives H2's type names as Oracle's.
     */
    private static DatabaseMetaData wrap(DatabaseMetaData metaData) {
        return proxy(DatabaseMetaData.class, (m, args) -> {
            if (!Set.of("getSchemas", "getTables", "getColumns").contains(m.getName())) {
                return invoke(metaData, m, args);
            }
            if (args != null) {
                args[0] = null;
            }
            Set<String> hidden = new HashSet<>();
            if (m.getName().equals("getColumns")) {
                try (Statement s = metaData.getConnection().createStatement();
                        ResultSet synonyms = s.executeQuery("SELECT SYNONYM_SCHEMA || '.' || SYNONYM_NAME FROM INFORMATION_SCHEMA.SYNONYMS")) {
                    while (synonyms.next()) {
                        hidden.add(synonyms.getString(1));
                    }
                }
            }
            ResultSet rs = (ResultSet) invoke(metaData, m, args);
            return proxy(ResultSet.class, (rm, rargs) -> {
                if (rm.getName().equals("next")) {
                    boolean next;
                    do {
                        next = rs.next();
                    } while (next && ("INFORMATION_SCHEMA".equals(rs.getString("TABLE_SCHEM"))
                            || !hidden.isEmpty() && hidden.contains(rs.getString("TABLE_SCHEM") + "." + rs.getString("TABLE_NAME"))));
                    return next;
                }
                Object value = invoke(rs, rm, rargs);
                return rm.getName().equals("getString") && value != null ? ORACLE_NAMES.getOrDefault((String) value, (String) value) : value;
            });
        });
    }

    @Override
    public int getMajorVersion() {
        // Fixed at 23, with the base class's minor version 0, where the Oracle driver reports the
        // numbers of its own release.
        return 23;
    }
}
