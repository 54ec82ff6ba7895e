// Stand-in for the Denodo Virtual DataPort JDBC driver (com.denodo.vdp.jdbc.Driver): accepts
// jdbc:denodo://host[:port]/database and hands on to one in-memory H2 database, filled on first use from
// stubs/denodo/server.sql, in which each virtual database is an H2 schema. As with Denodo, the connection's catalog
// is the virtual database and JDBC metadata reports the virtual databases as catalogs. LIST DATABASES and
// DESC VQL VIEW | WRAPPER JDBC | DATASOURCE JDBC are answered from H2's schemas and the VQL of the data script;
// GET_SOURCE_COLUMNS(), VIEW_DEPENDENCIES() and COLUMN_DEPENDENCIES() are views over H2's catalog and that VQL.
package stubs.denodo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.jdbc.StubDriver;

public class DenodoStubDriver extends StubDriver {
    private static final String PREFIX = "jdbc:denodo:";
    private static final String H2_URL = "jdbc:h2:mem:denodo;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern URL = Pattern.compile("jdbc:denodo://[^/]*/?([^/?;]*).*", FLAGS);
    private static final Pattern LIST_DATABASES = Pattern.compile("\\s*LIST\\s+DATABASES\\s*;?\\s*", FLAGS);
    private static final Pattern DESC_VQL = Pattern.compile(
            "\\s*DESC\\s+VQL\\s+(VIEW|WRAPPER\\s+JDBC|DATASOURCE\\s+JDBC)\\s+(?:(\\w+)\\.)?(\\w+)\\s*(\\(.*\\))?\\s*;?\\s*", FLAGS);
    private static final Pattern NO_DEPENDENCIES = Pattern.compile("'includeDependencies'\\s*=\\s*'no'", FLAGS);
    private static final Pattern FUNCTION = Pattern.compile("\\b(GET_SOURCE_COLUMNS|VIEW_DEPENDENCIES|COLUMN_DEPENDENCIES)\\s*\\(\\s*\\)", FLAGS);
    private static final Set<String> HIDDEN_SCHEMAS = Set.of("information_schema", "public", "denodo_stub");
    private static final Set<String> EXECUTE_METHODS = Set.of("execute", "executeQuery", "executeUpdate", "executeLargeUpdate");
    private static final String HIDDEN = "('information_schema', 'public', 'denodo_stub')";
    // A view depends on each table or view its H2 definition names; a view column on the same-named column of
    // each view it reads (which is what an interface view's implementation gives).
    private static final String DICTIONARY = """
            CREATE SCHEMA denodo_stub;
            CREATE TABLE denodo_stub.vql (database_name VARCHAR, element_type VARCHAR, element_name VARCHAR, vql VARCHAR,
                PRIMARY KEY (database_name, element_type, element_name));
            CREATE VIEW denodo_stub.view_types AS SELECT t.table_schema AS database_name, t.table_name AS view_name,
                CASE WHEN t.table_type = 'BASE TABLE' THEN 'Base' WHEN q.vql LIKE 'CREATE OR REPLACE INTERFACE VIEW %' THEN 'Interface'
                ELSE 'Derived' END AS view_type
                FROM information_schema.tables t LEFT JOIN denodo_stub.vql q
                ON q.database_name = t.table_schema AND q.element_type = 'VIEW' AND q.element_name = t.table_name;
            CREATE VIEW denodo_stub.direct_dependencies AS SELECT v.table_schema AS view_database_name, v.table_name AS view_name,
                t.table_schema AS dependency_database_name, t.table_name AS dependency_name
                FROM information_schema.views v JOIN information_schema.tables t
                ON v.view_definition LIKE '%"' || t.table_schema || '"."' || t.table_name || '"%' WHERE v.table_schema <> 'denodo_stub';
            CREATE VIEW denodo_stub.view_dependencies AS WITH RECURSIVE d(view_database_name, view_name, dependency_database_name,
                dependency_name, depth) AS (SELECT x.*, 1 FROM denodo_stub.direct_dependencies x
                UNION ALL SELECT d.view_database_name, d.view_name, x.dependency_database_name, x.dependency_name, d.depth + 1
                FROM d JOIN denodo_stub.direct_dependencies x ON x.view_database_name = d.dependency_database_name AND x.view_name = d.dependency_name)
                SELECT d.view_database_name, d.view_name, vt.view_type, d.dependency_database_name, d.dependency_name,
                dt.view_type || ' View' AS dependency_type, d.depth
                FROM d JOIN denodo_stub.view_types vt ON vt.database_name = d.view_database_name AND vt.view_name = d.view_name
                JOIN denodo_stub.view_types dt ON dt.database_name = d.dependency_database_name AND dt.view_name = d.dependency_name;
            CREATE VIEW denodo_stub.column_dependencies AS SELECT d.view_database_name AS input_view_database_name,
                d.view_name AS input_view_name, d.view_database_name, d.view_name, c.column_name, d.dependency_database_name,
                d.dependency_name, dc.column_name AS dependency_column_name
                FROM denodo_stub.direct_dependencies d
                JOIN information_schema.columns c ON c.table_schema = d.view_database_name AND c.table_name = d.view_name
                JOIN information_schema.columns dc ON dc.table_schema = d.dependency_database_name AND dc.table_name = d.dependency_name
                AND dc.column_name = c.column_name;
            CREATE VIEW denodo_stub.get_source_columns AS SELECT c.table_schema AS input_database_name, c.table_name AS input_view_name,
                c.table_schema AS database_name, c.table_name AS view_name, c.column_name,
                REGEXP_SUBSTR(w.vql, 'SCHEMANAME\\s*=\\s*''([^'']*)''', 1, 1, 'i', 1) AS source_schema_name,
                REGEXP_SUBSTR(w.vql, 'RELATIONNAME\\s*=\\s*''([^'']*)''', 1, 1, 'i', 1) AS source_table_name,
                REGEXP_SUBSTR(w.vql, '^\\s*' || c.column_name || '\\s*=\\s*''([^'']*)''', 1, 1, 'im', 1) AS source_column_name
                FROM information_schema.columns c
                JOIN denodo_stub.vql v ON v.database_name = c.table_schema AND v.element_type = 'VIEW' AND v.element_name = c.table_name
                JOIN denodo_stub.vql w ON w.database_name = v.database_name AND w.element_type = 'WRAPPER JDBC'
                AND w.element_name = REGEXP_SUBSTR(v.vql, 'WRAPPER\\s*\\(\\s*jdbc\\s+(\\w+)\\s*\\)', 1, 1, 'i', 1);
            RUNSCRIPT FROM 'classpath:/stubs/denodo/server.sql';
            """;
    private static final org.h2.Driver H2 = new org.h2.Driver();
    private static boolean filled;

    static {
        register(new DenodoStubDriver(), PREFIX + "//localhost:9999/admin");
    }

    public DenodoStubDriver() {
        super(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // Only the database part of the URL is kept, and info is never passed on: every host and
        // port reach the same in-memory H2 database and any user name and password are accepted,
        // whereas the Denodo driver connects to the named server, which checks the credentials.
        Matcher matcher = URL.matcher(url);
        String database = matcher.matches() ? matcher.group(1).toLowerCase() : "";
        Connection conn = H2.connect(H2_URL, new Properties());
        synchronized (DenodoStubDriver.class) {
            if (!filled) {
                try (Statement s = conn.createStatement()) {
                    s.execute(DICTIONARY);
                }
                filled = true;
            }
        }
        if (database.isEmpty()) {
            return wrap(conn, null);
        }
        try (PreparedStatement s = conn.prepareStatement(
                "SELECT 1 FROM information_schema.schemata WHERE schema_name = ? AND schema_name NOT IN " + HIDDEN)) {
            s.setString(1, database);
            if (!s.executeQuery().next()) {
                conn.close();
                throw new SQLException("Database '" + database + "' does not exist", "3D000");
            }
        }
        conn.setSchema(database);
        return wrap(conn, database);
    }

    private static Connection wrap(Connection conn, String database) {
        return proxy(Connection.class, (m, args) -> switch (m.getName()) {
            case "getCatalog" -> database;
            case "getMetaData" -> wrap(conn.getMetaData());
            case "createStatement" -> rewriting((Statement) invoke(conn, m, args), conn, EXECUTE_METHODS, sql -> rewrite(sql, database));
            case "prepareStatement" -> prepareRewritten(conn, m, args, sql -> rewrite(sql, database));
            default -> invoke(conn, m, args);
        });
    }

    /**
     * A catalog argument names a virtual database, so it is passed on as the schema; a *_CAT column reads the
     * matching *_SCHEM column, and H2's BASE TABLE (a base view) reads TABLE.
     */
    private static DatabaseMetaData wrap(DatabaseMetaData metaData) {
        return hidingSchemas(row -> HIDDEN_SCHEMAS.contains(row.getString("TABLE_SCHEM")), (m, args) -> {
            Class<?>[] types = m.getParameterTypes();
            if (types.length > 1 && types[0] == String.class && types[1] == String.class && args[0] != null) {
                args[1] = args[0];
                args[0] = null;
            }
            Object ret = invoke(metaData, m, args);
            if (!(ret instanceof ResultSet rs)) {
                return ret;
            }
            return proxy(ResultSet.class, (rm, rargs) -> {
                if (rargs != null && rargs.length == 1 && rargs[0] instanceof String label && label.toUpperCase().endsWith("_CAT")) {
                    rargs[0] = label.substring(0, label.length() - "_CAT".length()) + "_SCHEM";
                }
                Object value = invoke(rs, rm, rargs);
                return "BASE TABLE".equals(value) ? "TABLE" : value;
            });
        });
    }

    private static Rewrite rewrite(String sql, String database) {
        if (LIST_DATABASES.matcher(sql).matches()) {
            return new Rewrite("SELECT schema_name AS database_name FROM information_schema.schemata WHERE schema_name NOT IN " + HIDDEN + " ORDER BY 1");
        }
        Matcher desc = DESC_VQL.matcher(sql);
        if (desc.matches()) {
            // as Denodo does by default, a wrapper's description starts with that of its data source
            boolean dependencies = desc.group(4) == null || !NO_DEPENDENCIES.matcher(desc.group(4)).find();
            return new Rewrite("""
                    SELECT %s || e.vql AS result FROM denodo_stub.vql e LEFT JOIN denodo_stub.vql d ON d.database_name = e.database_name
                    AND d.element_type = 'DATASOURCE JDBC' AND d.element_name = REGEXP_SUBSTR(e.vql, 'DATASOURCENAME\\s*=\\s*(\\w+)', 1, 1, 'i', 1)
                    WHERE e.database_name = ? AND e.element_type = ? AND e.element_name = ?""".formatted(
                    dependencies ? "COALESCE(d.vql || CHAR(10), '')" : "''"), Arrays.asList(desc.group(2) != null ? desc.group(2).toLowerCase() : database,
                    desc.group(1).toUpperCase().replaceAll("\\s+", " "), desc.group(3).toLowerCase()));
        }
        // Only calls with empty parentheses are rewritten, each to a view that returns every row
        // for the caller to narrow with WHERE; a call that passes arguments, as Denodo allows for
        // these procedures, goes on to H2 unchanged.
        return new Rewrite(FUNCTION.matcher(sql).replaceAll("denodo_stub.$1"));
    }
}
