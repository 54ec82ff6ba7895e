// Stand-in for the Amazon Redshift JDBC driver: accepts jdbc:redshift://host:port/db and hands on to a
// local PostgreSQL through pgjdbc (-Dstubs.redshift.pgHost, -Dstubs.redshift.pgPort; default 127.0.0.1:5432).
// "SHOW VIEW schema.view" is answered with pg_get_viewdef, and pg_catalog.pg_proc_info is made over pg_proc.
package stubs.redshift;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import stubs.jdbc.StubDriver;

public class RedshiftStubDriver extends StubDriver {
    private static final org.slf4j.Logger log = LoggerFactory.getLogger(RedshiftStubDriver.class);
    private static final String PREFIX = "jdbc:redshift:";
    private static final Pattern SHOW_VIEW = Pattern.compile("\\s*SHOW\\s+VIEW\\s+(\\S+?)\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final org.postgresql.Driver PG = new org.postgresql.Driver();

    static {
        register(new RedshiftStubDriver(), PREFIX + "//localhost:5439/dev");
    }

    public RedshiftStubDriver() {
        super(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // The host and port in the URL are dropped and replaced by the local PostgreSQL address,
        // unlike the Redshift driver, which connects to the host named in the URL.
        var pgUrl = url.replaceFirst("^jdbc:redshift://[^/?;]*", "jdbc:postgresql://"
                + System.getProperty("stubs.redshift.pgHost", "127.0.0.1") + ":"
                + System.getProperty("stubs.redshift.pgPort", "5432"));
        var conn = PG.connect(pgUrl, info);
        ensureProcInfoView(conn);
        return proxy(Connection.class, (m, args) -> {
            var ret = invoke(conn, m, args);
            return m.getName().equals("createStatement") ? wrap((Statement) ret) : ret;
        });
    }

    private static void ensureProcInfoView(Connection conn) {
        try (var s = conn.createStatement(); var rs = s.executeQuery("SELECT to_regclass('pg_catalog.pg_proc_info') IS NULL")) {
            if (rs.next() && rs.getBoolean(1)) {
                s.execute("SET allow_system_table_mods = on");
                s.execute("CREATE VIEW pg_catalog.pg_proc_info AS SELECT oid AS prooid, * FROM pg_catalog.pg_proc");
                s.execute("RESET allow_system_table_mods");
            }
        } catch (SQLException e) {
            log.warn("Could not create pg_catalog.pg_proc_info (needs a superuser): {}", e.getMessage());
        }
    }

    private static Statement wrap(Statement statement) {
        return proxy(Statement.class, (m, args) -> {
            // SHOW VIEW is answered only through one-argument executeQuery on statements from
            // createStatement; through execute or prepareStatement it goes to PostgreSQL
            // unchanged, whereas Redshift answers it on any statement.
            if (m.getName().equals("executeQuery") && args.length == 1) {
                var matcher = SHOW_VIEW.matcher((String) args[0]);
                if (matcher.matches()) {
                    var ps = statement.getConnection().prepareStatement("SELECT pg_get_viewdef(?::regclass)");
                    ps.setString(1, matcher.group(1));
                    ps.closeOnCompletion();
                    return ps.executeQuery();
                }
            }
            return invoke(statement, m, args);
        });
    }
}
