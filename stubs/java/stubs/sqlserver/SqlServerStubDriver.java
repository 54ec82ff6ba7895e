// Stand-in for Microsoft SQL Server reached through its JDBC driver (mssql-jdbc), serving the SSIS catalog
// (SSISDB) and msdb to the SSIS collector. Accepts jdbc:sqlserver://host[:port][;databaseName=db;...] and hands
// on to an in-memory H2 database of that name in MSSQLServer mode, filled on first use from
// stubs/sqlserver/<db>.sql. Only the host named by -Dstubs.sqlserver.host (default localhost) answers; any other
// host fails like an unreachable server. SSISDB.internal.get_project_internal returns the project (.ispac) zip
// made of the project's files in internal.project_files.
package stubs.sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.jdbc.StubDriver;

public class SqlServerStubDriver extends StubDriver {
    private static final String PREFIX = "jdbc:sqlserver:";
    private static final Pattern URL = Pattern.compile("jdbc:sqlserver://([^:;\\\\]*)[^;]*(.*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DATABASE = Pattern.compile(";databaseName=([^;]*)", Pattern.CASE_INSENSITIVE);
    private static final Set<String> FILLED = new HashSet<>();

    static {
        register(new SqlServerStubDriver(), PREFIX + "//localhost:1433");
    }

    public SqlServerStubDriver() {
        super(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher matcher = URL.matcher(url);
        String host = matcher.matches() ? matcher.group(1) : "";
        if (!host.equalsIgnoreCase(System.getProperty("stubs.sqlserver.host", "localhost"))) {
            // This message always names port 1433, whatever port the URL gives, whereas mssql-jdbc
            // reports the port it actually tried.
            throw new SQLException("The TCP/IP connection to the host " + host + ", port 1433 has failed. Error: \"Connection refused."
                    + " Verify the connection properties. Make sure that an instance of SQL Server is running on the host and accepting"
                    + " TCP/IP connections at the port.\"", "08S01");
        }
        Matcher database = DATABASE.matcher(matcher.group(2));
        String name = (database.find() ? database.group(1) : "master").toUpperCase();
        Properties h2 = new Properties();
        h2.put("user", "sa");
        h2.put("password", "");
        Connection connection = org.h2.Driver.load().connect("jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", h2);
        synchronized (FILLED) {
            String script = "/stubs/sqlserver/" + name.toLowerCase() + ".sql";
            if (FILLED.add(name) && SqlServerStubDriver.class.getResource(script) != null) {
                try (var statement = connection.createStatement()) {
                    statement.execute("RUNSCRIPT FROM 'classpath:" + script + "'");
                }
            }
        }
        return connection;
    }

    /**
     * SSISDB.internal.get_project_internal(project_version_lsn, project_id, project_name): the project zip.
     */
    public static byte[] getProjectInternal(Connection connection, long versionLsn, long projectId, String projectName)
            throws SQLException, IOException {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes); var query = connection.prepareStatement(
                "SELECT entry_name, content FROM internal.project_files WHERE project_id = ? AND object_version_lsn = ?")) {
            query.setLong(1, projectId);
            query.setLong(2, versionLsn);
            try (var files = query.executeQuery()) {
                while (files.next()) {
                    zip.putNextEntry(new ZipEntry(files.getString(1)));
                    zip.write(files.getBytes(2));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }
}
