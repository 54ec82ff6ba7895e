// Stand-in for the Amazon Redshift JDBC driver: accepts jdbc:redshift://host:port/db and hands on to a
// local PostgreSQL through pgjdbc (-Dstubs.redshift.pgHost, -Dstubs.redshift.pgPort; default 127.0.0.1:5432).
// "SHOW VIEW schema.view" is answered with pg_get_viewdef, and pg_catalog.pg_proc_info is made over pg_proc.
package stubs.redshift;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class RedshiftStubDriver implements Driver {
    private static final org.slf4j.Logger log = LoggerFactory.getLogger(RedshiftStubDriver.class);
    private static final String PREFIX = "jdbc:redshift:";
    private static final Pattern SHOW_VIEW = Pattern.compile("\\s*SHOW\\s+VIEW\\s+(\\S+?)\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final org.postgresql.Driver PG = new org.postgresql.Driver();

    static {
        try {
            var self = new RedshiftStubDriver();
            DriverManager.registerDriver(self);
            for (Driver d : Collections.list(DriverManager.getDrivers())) {
                if (d != self && d.acceptsURL(PREFIX + "//localhost:5439/dev")) {
                    DriverManager.deregisterDriver(d);
                }
            }
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        var pgUrl = url.replaceFirst("^jdbc:redshift://[^/?;]*", "jdbc:postgresql://"
                + System.getProperty("stubs.redshift.pgHost", "127.0.0.1") + ":"
                + System.getProperty("stubs.redshift.pgPort", "5432"));
        var conn = PG.connect(pgUrl, info);
        ensureProcInfoView(conn);
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class}, (p, m, args) -> {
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
        return (Statement) Proxy.newProxyInstance(RedshiftStubDriver.class.getClassLoader(), new Class<?>[]{Statement.class}, (p, m, args) -> {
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

    private static Object invoke(Object target, java.lang.reflect.Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
