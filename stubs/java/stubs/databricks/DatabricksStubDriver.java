// Stand-in for the Databricks JDBC driver: accepts jdbc:databricks://host[:port];HttpPath=...[;ConnCatalog=NAME] as
// DatabricksCollector builds it, takes the user "token" with the workspace token of workspace.json as password, and hands
// on to one in-memory H2 database per catalog (ConnCatalog; without it the metastore database "system", which holds
// system.access lineage, storage credentials and external locations), all made once per JVM from workspace.sql. It
// answers SHOW CATALOGS, DESCRIBE CATALOG, DESCRIBE TABLE EXTENDED / DETAIL / HISTORY and SHOW / DESCRIBE of storage
// credentials and external locations from H2's catalog and the tables of schema dbx_stub, and reads
// <catalog>.information_schema.*_tags from dbx_stub. Metadata hides H2's own schemas and reports Databricks type names.
package stubs.databricks;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubs.jdbc.StubDriver;

public class DatabricksStubDriver extends StubDriver {
    static final String METASTORE = "system";
    private static final String PREFIX = "jdbc:databricks:";
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern CATALOG_PARAMETER = Pattern.compile(";ConnCatalog=([^;]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE_CATALOG = Pattern.compile("\\s*CREATE\\s+CATALOG\\s+(\\w+)\\s*", FLAGS);
    private static final Pattern SHOW_CATALOGS = Pattern.compile("\\s*SHOW\\s+CATALOGS\\s*", FLAGS);
    private static final Pattern DESCRIBE_CATALOG = Pattern.compile("\\s*DESCRIBE\\s+CATALOG\\s+`?(\\w+)`?\\s*", FLAGS);
    /**
     * Only a two-part schema.table name is matched. Databricks also accepts catalog.schema.table,
     * which falls through here unrewritten to H2.
     */
    private static final Pattern DESCRIBE_TABLE = Pattern.compile(
            "\\s*DESCRIBE\\s+(TABLE\\s+EXTENDED|DETAIL|HISTORY)\\s+`?(\\w+)`?\\.`?(\\w+)`?(\\s+LIMIT\\s+\\d+)?\\s*", FLAGS);
    private static final Pattern SHOW_SECURABLES = Pattern.compile("\\s*SHOW\\s+(STORAGE\\s+CREDENTIALS|EXTERNAL\\s+LOCATIONS)\\s*", FLAGS);
    /**
     * The name must be in backticks here, whereas Databricks also accepts an unquoted identifier.
     */
    private static final Pattern DESCRIBE_SECURABLE = Pattern.compile("\\s*DESCRIBE\\s+(STORAGE\\s+CREDENTIAL|EXTERNAL\\s+LOCATION)\\s+`([^`]+)`\\s*", FLAGS);
    private static final Pattern TAG_TABLE = Pattern.compile("\\b(\\w+)\\.information_schema\\.(\\w+_tags)\\b", FLAGS);
    private static final Set<String> HIDDEN_SCHEMAS = Set.of("dbx_stub", "information_schema", "public");
    private static final Set<String> EXECUTE_METHODS = Set.of("execute", "executeQuery");
    private static final DateTimeFormatter CREATED_TIME = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss 'UTC' yyyy", Locale.ROOT);
    /**
     * The tag tables lack the catalog_name column that the Databricks information_schema tag views
     * have, so a query selecting or filtering on it fails here.
     */
    private static final List<String> CATALOG_TABLES = List.of(
            "CREATE SCHEMA dbx_stub",
            "CREATE TABLE dbx_stub.table_details (table_schema VARCHAR, table_name VARCHAR, table_type VARCHAR, provider VARCHAR,"
                    + " location VARCHAR, properties VARCHAR, owner VARCHAR, created_at TIMESTAMP, last_modified TIMESTAMP,"
                    + " size_in_bytes BIGINT, num_files BIGINT, partition_columns VARCHAR, version BIGINT, PRIMARY KEY (table_schema, table_name))",
            "CREATE TABLE dbx_stub.catalog_tags (tag_name VARCHAR, tag_value VARCHAR)",
            "CREATE TABLE dbx_stub.schema_tags (schema_name VARCHAR, tag_name VARCHAR, tag_value VARCHAR)",
            "CREATE TABLE dbx_stub.table_tags (schema_name VARCHAR, table_name VARCHAR, tag_name VARCHAR, tag_value VARCHAR)",
            "CREATE TABLE dbx_stub.column_tags (schema_name VARCHAR, table_name VARCHAR, column_name VARCHAR, tag_name VARCHAR, tag_value VARCHAR)");
    private static final String LINEAGE_END = "%1$s_table_catalog VARCHAR, %1$s_table_schema VARCHAR, %1$s_table_name VARCHAR, %2$s"
            + " %1$s_type VARCHAR, %1$s_path VARCHAR";
    private static final String FULL_NAMES = ", source_table_full_name VARCHAR AS (source_table_catalog || '.' || source_table_schema || '.' || source_table_name),"
            + " target_table_full_name VARCHAR AS (target_table_catalog || '.' || target_table_schema || '.' || target_table_name))";
    /**
     * The lineage tables hold only a subset of the columns of the Databricks system.access tables;
     * for example, there is no account_id, workspace_id or created_by.
     */
    private static final List<String> METASTORE_TABLES = List.of(
            "CREATE SCHEMA dbx_stub",
            "CREATE TABLE dbx_stub.storage_credentials (name VARCHAR PRIMARY KEY, comment VARCHAR, credential VARCHAR, owner VARCHAR,"
                    + " created_at TIMESTAMP, created_by VARCHAR)",
            "CREATE TABLE dbx_stub.external_locations (name VARCHAR PRIMARY KEY, url VARCHAR, credential_name VARCHAR, comment VARCHAR,"
                    + " owner VARCHAR, created_at TIMESTAMP, created_by VARCHAR)",
            "CREATE SCHEMA access",
            "CREATE TABLE access.table_lineage (entity_type VARCHAR, entity_id VARCHAR, event_time TIMESTAMP, "
                    + LINEAGE_END.formatted("source", "") + ", " + LINEAGE_END.formatted("target", "") + FULL_NAMES,
            "CREATE TABLE access.column_lineage (entity_type VARCHAR, entity_id VARCHAR, event_time TIMESTAMP, "
                    + LINEAGE_END.formatted("source", "source_column_name VARCHAR,") + ", "
                    + LINEAGE_END.formatted("target", "target_column_name VARCHAR,") + FULL_NAMES);
    private static final org.h2.Driver H2 = new org.h2.Driver();
    private static final Set<String> catalogs = new TreeSet<>();
    private static String token;

    static {
        register(new DatabricksStubDriver(), PREFIX + "//localhost");
    }

    public DatabricksStubDriver() {
        super(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        load();
        // Credentials are read only from the connection properties. UID and PWD given in the URL,
        // which the Databricks driver also accepts, are ignored, so such a connection fails with
        // the 401 error.
        if (!"token".equals(info.getProperty("user")) || !token.equals(info.getProperty("password"))) {
            throw new SQLException("[Databricks][JDBCDriver](500151) HTTP Response code: 401, Error message: Invalid access token.", "28000");
        }
        Matcher catalog = CATALOG_PARAMETER.matcher(url);
        String name = catalog.find() ? catalog.group(1) : METASTORE;
        if (!name.equals(METASTORE) && !catalogs.contains(name)) {
            throw new SQLException("[NO_SUCH_CATALOG_EXCEPTION] Catalog '" + name + "' was not found.", "42704");
        }
        return wrap(open(name));
    }

    /** The catalogs of the made-up workspace, after loading it if need be. */
    static synchronized Set<String> catalogs() throws SQLException {
        load();
        return catalogs;
    }

    /** A plain H2 connection to a catalog's database (or the metastore's). */
    static Connection open(String catalog) throws SQLException {
        return H2.connect("jdbc:h2:mem:" + catalog + ";DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1", new Properties());
    }

    static synchronized String token() throws SQLException {
        load();
        return token;
    }

    /**
     * Runs workspace.sql once per JVM: statements before the first CREATE CATALOG go to the metastore, and
     * CREATE CATALOG X makes X the database the following statements run in.
     */
    private static synchronized void load() throws SQLException {
        if (token != null) {
            return;
        }
        try (var json = DatabricksStubDriver.class.getResourceAsStream("workspace.json");
                var in = new BufferedReader(new InputStreamReader(DatabricksStubDriver.class.getResourceAsStream("workspace.sql"), StandardCharsets.UTF_8))) {
            String script = in.lines().filter(line -> !line.trim().startsWith("--")).collect(Collectors.joining("\n"));
            Connection conn = create(METASTORE, METASTORE_TABLES);
            for (String sql : script.split(";\\s*\n")) {
                Matcher createCatalog = CREATE_CATALOG.matcher(sql);
                if (createCatalog.matches()) {
                    conn.close();
                    conn = create(createCatalog.group(1).toLowerCase(), CATALOG_TABLES);
                    catalogs.add(createCatalog.group(1).toLowerCase());
                } else if (!sql.isBlank()) {
                    try (Statement s = conn.createStatement()) {
                        s.execute(sql);
                    }
                }
            }
            conn.close();
            token = new ObjectMapper().readTree(json).get("token").asText();
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
    }

    private static Connection create(String name, List<String> tables) throws SQLException {
        Connection conn = open(name);
        try (Statement s = conn.createStatement()) {
            for (String sql : tables) {
                s.execute(sql);
            }
        }
        return conn;
    }

    private static Connection wrap(Connection conn) {
        Connection[] wrapped = new Connection[1];
        wrapped[0] = proxy(Connection.class, (m, args) -> {
            if (m.getName().equals("prepareStatement")) {
                return prepareRewritten(conn, m, args, sql -> rewrite(conn, sql));
            }
            Object ret = invoke(conn, m, args);
            if (m.getName().equals("getMetaData")) {
                return wrap((DatabaseMetaData) ret, wrapped[0]);
            }
            return m.getName().equals("createStatement") ? wrap((Statement) ret, conn) : ret;
        });
        return wrapped[0];
    }

    private static Statement wrap(Statement statement, Connection conn) {
        return rewriting(statement, conn, EXECUTE_METHODS, sql -> rewrite(conn, sql));
    }

    private static DatabaseMetaData wrap(DatabaseMetaData metaData, Connection conn) {
        // information_schema is hidden along with H2's public schema and dbx_stub, although every
        // Unity Catalog catalog has an information_schema that Databricks metadata lists.
        return hidingSchemas(row -> HIDDEN_SCHEMAS.contains(row.getString("TABLE_SCHEM")), (m, args) -> {
            if (m.getName().equals("getConnection")) {
                return conn;
            }
            Object ret = invoke(metaData, m, args);
            if (!m.getName().equals("getColumns")) {
                return ret;
            }
            ResultSet rs = (ResultSet) ret;
            return proxy(ResultSet.class, (rm, rargs) -> {
                Object value = invoke(rs, rm, rargs);
                return rargs != null && "TYPE_NAME".equals(rargs[0])
                        ? databricksType((String) value, rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS")) : value;
            });
        });
    }

    /** The H2 statement that answers a Databricks statement. */
    private static Rewrite rewrite(Connection conn, String sql) throws SQLException {
        Matcher m;
        if (SHOW_CATALOGS.matcher(sql).matches()) {
            return values(List.of("catalog"), catalogs.stream().map(c -> new String[]{c}).toList());
        } else if ((m = DESCRIBE_CATALOG.matcher(sql)).matches()) {
            if (!catalogs.contains(m.group(1))) {
                throw new SQLException("[NO_SUCH_CATALOG_EXCEPTION] Catalog '" + m.group(1) + "' was not found.", "42704");
            }
            // Only the name and a fixed MANAGED_CATALOG type are returned, whereas Databricks also
            // reports rows such as Comment and Owner.
            return values(List.of("info_name", "info_value"), List.of(new String[]{"Catalog Name", m.group(1)}, new String[]{"Catalog Type", "MANAGED_CATALOG"}));
        } else if ((m = DESCRIBE_TABLE.matcher(sql)).matches()) {
            String schema = m.group(2).toLowerCase();
            String table = m.group(3).toLowerCase();
            List<String[]> columns = query(conn, "SELECT column_name, data_type, numeric_precision, numeric_scale, remarks FROM information_schema.columns"
                    + " WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position", schema, table);
            if (columns.isEmpty()) {
                throw new SQLException("[TABLE_OR_VIEW_NOT_FOUND] The table or view `" + schema + "`.`" + table + "` cannot be found.", "42P01");
            }
            String where = " FROM dbx_stub.table_details WHERE table_schema = ? AND table_name = ?";
            return switch (m.group(1).toUpperCase().charAt(0)) {
                // The format is always delta, and only these columns are returned. Databricks
                // DESCRIBE DETAIL also gives id, name, description, properties and reader/writer
                // versions.
                case 'D' -> new Rewrite("SELECT 'delta' \"format\", location \"location\", created_at \"createdAt\", last_modified \"lastModified\","
                        + " partition_columns \"partitionColumns\", num_files \"numFiles\", size_in_bytes \"sizeInBytes\"" + where, List.of(schema, table));
                // History is a single row with operation WRITE, and any LIMIT is ignored.
                // Databricks returns one row per table version.
                case 'H' -> new Rewrite("SELECT version \"version\", last_modified \"timestamp\", 'WRITE' \"operation\"" + where, List.of(schema, table));
                default -> describeTableExtended(conn, schema, table, columns);
            };
        } else if ((m = SHOW_SECURABLES.matcher(sql)).matches()) {
            return new Rewrite(m.group(1).toUpperCase().startsWith("STORAGE") ? "SELECT name, comment FROM dbx_stub.storage_credentials ORDER BY name"
                    : "SELECT name, url, credential_name, comment FROM dbx_stub.external_locations ORDER BY name");
        } else if ((m = DESCRIBE_SECURABLE.matcher(sql)).matches()) {
            String created = "FORMATDATETIME(created_at, 'yyyy-MM-dd HH:mm:ss.SSS') created_at, created_by, owner, comment FROM dbx_stub.";
            return new Rewrite("SELECT name, " + (m.group(1).toUpperCase().startsWith("STORAGE") ? "credential, " + created + "storage_credentials"
                    : "url, credential_name, " + created + "external_locations") + " WHERE name = ?", List.of(m.group(2)));
        }
        return new Rewrite(TAG_TABLE.matcher(sql).replaceAll("$1.dbx_stub.$2"));
    }

    /**
     * The columns, then the detailed table information: H2 gives type, comment and view text, dbx_stub.table_details
     * the rest. Rows without a value are left out, as Databricks does.
     */
    private static Rewrite describeTableExtended(Connection conn, String schema, String table, List<String[]> columns) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        columns.forEach(c -> rows.add(new String[]{c[0], databricksType(c[1], c[2] == null ? 0 : Integer.parseInt(c[2]),
                c[3] == null ? 0 : Integer.parseInt(c[3])), c[4]}));
        rows.add(new String[]{"", "", ""});
        rows.add(new String[]{"# Detailed Table Information", "", ""});
        String[] t = query(conn, "SELECT t.table_type, t.remarks, REPLACE(v.view_definition, '\"', ''), d.owner, d.created_at, d.table_type, d.provider,"
                + " d.location, d.properties FROM information_schema.tables t LEFT JOIN information_schema.views v ON v.table_schema = t.table_schema"
                + " AND v.table_name = t.table_name LEFT JOIN dbx_stub.table_details d ON d.table_schema = t.table_schema AND d.table_name = t.table_name"
                + " WHERE t.table_schema = ? AND t.table_name = ?", schema, table).get(0);
        boolean view = "VIEW".equals(t[0]);
        String[][] details = {{"Catalog", conn.getCatalog()}, {"Database", schema}, {"Table", table}, {"Owner", t[3]},
                {"Created Time", t[4] == null ? null : java.sql.Timestamp.valueOf(t[4]).toLocalDateTime().format(CREATED_TIME)},
                {"Type", view ? "VIEW" : t[5] == null ? "MANAGED" : t[5]}, {"Provider", view ? null : t[6]}, {"Comment", t[1]},
                {"Location", t[7]}, {"Table Properties", t[8] == null ? null : "[" + t[8] + "]"}, {"View Text", t[2]}};
        for (String[] detail : details) {
            if (detail[1] != null) {
                rows.add(new String[]{detail[0], detail[1], ""});
            }
        }
        return values(List.of("col_name", "data_type", "comment"), rows);
    }

    /** The Databricks name of an H2 column type, e.g. CHARACTER VARYING gives string. */
    static String databricksType(String h2Type, int precision, int scale) {
        return switch (h2Type.toUpperCase()) {
            case "CHARACTER VARYING", "CHARACTER", "CHARACTER LARGE OBJECT" -> "string";
            case "INTEGER" -> "int";
            case "NUMERIC", "DECIMAL" -> "decimal(" + precision + "," + scale + ")";
            case "DOUBLE PRECISION" -> "double";
            // Other H2 names are only lowercased. Types whose Databricks name differs, such as
            // REAL (float there) or BINARY VARYING (binary), pass through under their H2 names.
            default -> h2Type.toLowerCase();
        };
    }

    static List<String[]> query(Connection conn, String sql, String... parameters) throws SQLException {
        try (PreparedStatement s = conn.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                s.setString(i + 1, parameters[i]);
            }
            List<String[]> rows = new ArrayList<>();
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    String[] row = new String[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getString(i + 1);
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    private static Rewrite values(List<String> columns, List<String[]> rows) {
        if (rows.isEmpty()) {
            return new Rewrite("SELECT " + columns.stream().map(c -> "CAST(NULL AS VARCHAR) " + c).collect(Collectors.joining(", ")) + " WHERE FALSE");
        }
        String row = columns.stream().map(c -> "CAST(? AS VARCHAR)").collect(Collectors.joining(", ", "(", ")"));
        return new Rewrite("SELECT * FROM (VALUES " + String.join(", ", Collections.nCopies(rows.size(), row)) + ") AS t(" + String.join(", ", columns) + ")",
                rows.stream().flatMap(java.util.Arrays::stream).toList());
    }
}
