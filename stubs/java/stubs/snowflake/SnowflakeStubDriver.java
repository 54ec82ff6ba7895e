// Stand-in for the Snowflake JDBC driver: accepts jdbc:snowflake://host/?...&db=NAME and hands on to one H2 file
// database per Snowflake database, kept in -Dstubs.snowflake.dir (default <java.io.tmpdir>/snowflake-stub) and made
// on first use from stubs/snowflake/account.sql. SHOW DATABASES lists those databases. INFORMATION_SCHEMA.SCHEMATA,
// TABLES, VIEWS and TABLE_PRIVILEGES are answered from views over H2's catalog that add what Snowflake keeps:
// LAST_ALTERED/LAST_DDL from the time of each CREATE/ALTER/DROP run through this driver, a view's CREATE text, and
// OWNERSHIP of every table. `main DATABASE "SQL"` runs one statement through the driver.
package stubs.snowflake;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubs.jdbc.StubDriver;

public class SnowflakeStubDriver extends StubDriver {
    private static final String PREFIX = "jdbc:snowflake:";
    private static final String STUB_SCHEMA = "SF_STUB";
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern DATABASE_PARAMETER = Pattern.compile("[?&]db=([^&]+)");
    private static final Pattern CREATE_DATABASE = Pattern.compile("\\s*CREATE\\s+DATABASE\\s+(\\w+)\\s*", FLAGS);
    private static final Pattern SHOW_DATABASES = Pattern.compile("\\s*SHOW\\s+DATABASES\\s*;?\\s*", FLAGS);
    private static final Pattern INFORMATION_SCHEMA_VIEW = Pattern.compile("(\"?\\w+\"?\\.)?INFORMATION_SCHEMA\\.(SCHEMATA|TABLES|VIEWS|TABLE_PRIVILEGES)\\b", FLAGS);
    private static final Pattern DDL = Pattern.compile("\\s*(?:CREATE|ALTER|DROP)\\s+(?:OR\\s+REPLACE\\s+)?(TABLE|VIEW|SCHEMA)\\s+(?:IF\\s+(?:NOT\\s+)?EXISTS\\s+)?([\\w$.\"]+).*", FLAGS);
    private static final Set<String> EXECUTE_METHODS = Set.of("execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");
    /**
     * These views give LAST_ALTERED, LAST_DDL and VIEW_DEFINITION only for objects whose DDL ran
     * through this driver, and null for others. TABLE_PRIVILEGES gives one OWNERSHIP row per
     * table, with no grantee or grantor columns, whereas Snowflake fills these for every object.
     */
    private static final List<String> STUB_VIEWS = List.of(
            "CREATE SCHEMA IF NOT EXISTS SF_STUB",
            "CREATE TABLE IF NOT EXISTS SF_STUB.DDL (SCHEMA_NAME VARCHAR, OBJECT_NAME VARCHAR, DDL_TIME TIMESTAMP WITH TIME ZONE,"
                    + " DDL_TEXT VARCHAR, PRIMARY KEY (SCHEMA_NAME, OBJECT_NAME))",
            "CREATE VIEW IF NOT EXISTS SF_STUB.SCHEMATA AS SELECT CATALOG_NAME, SCHEMA_NAME, (SELECT MAX(DDL_TIME) FROM SF_STUB.DDL D"
                    + " WHERE D.SCHEMA_NAME = S.SCHEMA_NAME) LAST_ALTERED FROM INFORMATION_SCHEMA.SCHEMATA S WHERE SCHEMA_NAME <> 'SF_STUB'",
            "CREATE VIEW IF NOT EXISTS SF_STUB.TABLES AS SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE, DDL_TIME LAST_ALTERED,"
                    + " DDL_TIME LAST_DDL FROM INFORMATION_SCHEMA.TABLES T LEFT JOIN SF_STUB.DDL D ON D.SCHEMA_NAME = T.TABLE_SCHEMA"
                    + " AND D.OBJECT_NAME = T.TABLE_NAME WHERE TABLE_SCHEMA <> 'SF_STUB'",
            "CREATE VIEW IF NOT EXISTS SF_STUB.VIEWS AS SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, DDL_TEXT VIEW_DEFINITION"
                    + " FROM INFORMATION_SCHEMA.VIEWS V LEFT JOIN SF_STUB.DDL D ON D.SCHEMA_NAME = V.TABLE_SCHEMA AND D.OBJECT_NAME = V.TABLE_NAME",
            "CREATE VIEW IF NOT EXISTS SF_STUB.TABLE_PRIVILEGES AS SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME,"
                    + " 'OWNERSHIP' PRIVILEGE_TYPE FROM SF_STUB.TABLES");
    private static final org.h2.Driver H2 = new org.h2.Driver();

    static {
        register(new SnowflakeStubDriver(), PREFIX + "//localhost/");
    }

    public SnowflakeStubDriver() {
        super(PREFIX);
    }

    public static void main(String[] args) throws Exception {
        try (Connection conn = DriverManager.getConnection(PREFIX + "//localhost/?db=" + (args.length > 0 ? args[0] : ""));
                Statement s = conn.createStatement()) {
            if (args.length > 1) {
                s.execute(args[1]);
            }
            System.out.println("Snowflake stand-in account in " + accountDir() + ", databases " + databaseNames());
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        loadAccount();
        Matcher database = DATABASE_PARAMETER.matcher(url);
        // Without a db parameter the connection goes to a fresh in-memory H2 database rather than
        // to the account, so tables made there do not persist and do not show in SHOW DATABASES;
        // Snowflake instead connects to the account with no current database.
        return database.find() ? open(database.group(1).toUpperCase(), false) : wrap(H2.connect("jdbc:h2:mem:", new Properties()));
    }

    private static Path accountDir() {
        return Path.of(System.getProperty("stubs.snowflake.dir", Path.of(System.getProperty("java.io.tmpdir"), "snowflake-stub").toString()));
    }

    private static List<String> databaseNames() throws SQLException {
        try (Stream<Path> files = Files.list(accountDir())) {
            return files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".mv.db"))
                    .map(f -> f.substring(0, f.length() - ".mv.db".length())).sorted().toList();
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Runs the account script once, when the account directory holds no database yet. "CREATE DATABASE X" makes X
     * the database the following statements run in.
     */
    private static synchronized void loadAccount() throws SQLException {
        try {
            Files.createDirectories(accountDir());
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
        if (!databaseNames().isEmpty()) {
            return;
        }
        try (var in = new BufferedReader(new InputStreamReader(
                SnowflakeStubDriver.class.getResourceAsStream("/stubs/snowflake/account.sql"), StandardCharsets.UTF_8))) {
            String script = in.lines().filter(line -> !line.trim().startsWith("--")).collect(Collectors.joining("\n"));
            Connection conn = null;
            for (String sql : script.split(";\\s*\n")) {
                Matcher createDatabase = CREATE_DATABASE.matcher(sql);
                if (createDatabase.matches()) {
                    if (conn != null) {
                        closeSeeded(conn);
                    }
                    conn = open(createDatabase.group(1).toUpperCase(), true);
                } else if (!sql.isBlank()) {
                    try (Statement s = conn.createStatement()) {
                        s.execute(sql);
                    }
                }
            }
            if (conn != null) {
                closeSeeded(conn);
            }
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
    }

    /** Dates the seed script's DDL a day back, so that it comes before any catalog of the account. */
    private static void closeSeeded(Connection conn) throws SQLException {
        try (Statement s = conn.createStatement()) {
            s.execute("UPDATE SF_STUB.DDL SET DDL_TIME = DATEADD(DAY, -1, DDL_TIME)");
        }
        conn.close();
    }

    private static Connection open(String database, boolean create) throws SQLException {
        Connection conn = H2.connect("jdbc:h2:file:" + accountDir().resolve(database) + (create ? "" : ";IFEXISTS=TRUE"), new Properties());
        try (Statement s = conn.createStatement()) {
            for (String sql : STUB_VIEWS) {
                s.execute(sql);
            }
        }
        return wrap(conn);
    }

    private static Connection wrap(Connection conn) {
        return proxy(Connection.class, (m, args) -> {
            if (m.getName().equals("prepareStatement")) {
                return prepareRewritten(conn, m, args, SnowflakeStubDriver::rewrite);
            }
            Object ret = invoke(conn, m, args);
            if (m.getName().equals("getMetaData")) {
                return wrap((DatabaseMetaData) ret);
            }
            return m.getName().equals("createStatement") ? wrap((Statement) ret, conn) : ret;
        });
    }

    private static Statement wrap(Statement statement, Connection conn) {
        Statement rewriting = rewriting(statement, conn, EXECUTE_METHODS, SnowflakeStubDriver::rewrite);
        return proxy(Statement.class, (m, args) -> {
            // DDL times are recorded only for statements run through createStatement's execute
            // methods, not for prepared ones. The pattern takes only plain or OR REPLACE forms of
            // TABLE, VIEW and SCHEMA statements, so a form such as CREATE TRANSIENT TABLE goes
            // unrecorded.
            Matcher ddl = EXECUTE_METHODS.contains(m.getName()) && args != null && args[0] instanceof String sql ? DDL.matcher(sql) : null;
            Object ret = invoke(rewriting, m, args);
            if (ddl != null && ddl.matches()) {
                recordDdl(conn, ddl.group(1), ddl.group(2), ddl.group().trim());
            }
            return ret;
        });
    }

    /**
     * Hides the stand-in's own schema from the listings and reports H2's BASE TABLE as TABLE, as Snowflake does.
     */
    private static DatabaseMetaData wrap(DatabaseMetaData metaData) {
        return hidingSchemas(row -> STUB_SCHEMA.equals(row.getString("TABLE_SCHEM")), (m, args) -> invoke(metaData, m, args));
    }

    private static Rewrite rewrite(String sql) throws SQLException {
        if (SHOW_DATABASES.matcher(sql).matches()) {
            List<String> names = databaseNames();
            // SHOW DATABASES gives only a lower-case name column, one row per database in sorted
            // order, while Snowflake returns many more columns such as created_on and owner.
            return new Rewrite("SELECT * FROM (VALUES " + String.join(", ", java.util.Collections.nCopies(names.size(), "(CAST(? AS VARCHAR))"))
                    + ") AS D(\"name\")", names);
        }
        return new Rewrite(INFORMATION_SCHEMA_VIEW.matcher(sql).replaceAll(STUB_SCHEMA + ".$2"));
    }

    private static void recordDdl(Connection conn, String kind, String name, String sql) throws SQLException {
        List<String> parts = Stream.of(name.split("\\."))
                .map(part -> part.startsWith("\"") ? part.replace("\"", "") : part.toUpperCase()).toList();
        boolean schema = kind.equalsIgnoreCase("SCHEMA");
        try (PreparedStatement s = conn.prepareStatement("MERGE INTO SF_STUB.DDL KEY (SCHEMA_NAME, OBJECT_NAME) VALUES (?, ?, CURRENT_TIMESTAMP, ?)")) {
            s.setString(1, schema ? parts.get(parts.size() - 1) : parts.size() > 1 ? parts.get(parts.size() - 2) : conn.getSchema());
            s.setString(2, schema ? "" : parts.get(parts.size() - 1));
            s.setString(3, sql);
            s.executeUpdate();
        }
    }
}
