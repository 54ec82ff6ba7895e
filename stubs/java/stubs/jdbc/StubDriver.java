// The common part of the JDBC stand-ins: registration in place of the vendor's driver, URL matching by prefix, the
// fixed Driver answers and the helpers for the java.lang.reflect.Proxy wrappers they put around H2 or pgjdbc objects:
// statements whose vendor SQL is rewritten (with its values bound as parameters) and metadata that hides the
// stand-in's own schemas.
package stubs.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public abstract class StubDriver implements Driver {
    private final String prefix;

    protected StubDriver(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Registers the stand-in and deregisters every other driver that accepts the vendor URL (the vendor's own).
     */
    protected static void register(Driver self, String vendorUrl) {
        try {
            DriverManager.registerDriver(self);
            for (Driver d : Collections.list(DriverManager.getDrivers())) {
                if (d != self && d.acceptsURL(vendorUrl)) {
                    DriverManager.deregisterDriver(d);
                }
            }
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected interface Handler {
        Object handle(Method method, Object[] args) throws Throwable;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(StubDriver.class.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> handler.handle(m, args));
    }

    protected static Object invoke(Object target, Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** A vendor statement as the database underneath runs it: SQL with a ? for each of the values. */
    public record Rewrite(String sql, List<String> values) {
        public Rewrite(String sql) {
            this(sql, List.of());
        }
    }

    protected interface Rewriter {
        Rewrite rewrite(String sql) throws SQLException;
    }

    protected interface RowFilter {
        boolean hides(ResultSet rs) throws SQLException;
    }

    private static PreparedStatement prepare(Connection conn, Rewrite rewrite) throws SQLException {
        PreparedStatement s = conn.prepareStatement(rewrite.sql());
        for (int i = 0; i < rewrite.values().size(); i++) {
            s.setString(i + 1, rewrite.values().get(i));
        }
        return s;
    }

    /** Connection.prepareStatement (method, args) of the rewritten SQL, with its values bound. */
    protected static Object prepareRewritten(Connection conn, Method m, Object[] args, Rewriter rewriter) throws Throwable {
        Rewrite rewrite = rewriter.rewrite((String) args[0]);
        if (!rewrite.values().isEmpty()) {
            return prepare(conn, rewrite);
        }
        args[0] = rewrite.sql();
        return invoke(conn, m, args);
    }

    /**
     * A statement whose execute methods run the rewritten SQL. A rewrite with values runs as a prepared statement,
     * which answers the calls that follow (getResultSet, ...) until the next execute or close.
     */
    protected static Statement rewriting(Statement statement, Connection conn, Set<String> executeMethods, Rewriter rewriter) {
        Statement[] current = {statement};
        return proxy(Statement.class, (m, args) -> {
            boolean execute = executeMethods.contains(m.getName()) && args != null && args[0] instanceof String;
            if ((execute || m.getName().equals("close")) && current[0] != statement) {
                current[0].close();
                current[0] = statement;
            }
            if (!execute) {
                return invoke(current[0], m, args);
            }
            Rewrite rewrite = rewriter.rewrite((String) args[0]);
            if (rewrite.values().isEmpty()) {
                args[0] = rewrite.sql();
                return invoke(statement, m, args);
            }
            PreparedStatement prepared = prepare(conn, rewrite);
            current[0] = prepared;
            return m.getName().equals("executeQuery") ? prepared.executeQuery() : prepared.execute();
        });
    }

    /**
     * Metadata whose getSchemas, getTables and getColumns skip the rows the filter hides (the stand-in's own schemas)
     * and read H2's BASE TABLE as TABLE; the handler makes each call on the metadata.
     */
    protected static DatabaseMetaData hidingSchemas(RowFilter hidden, Handler call) {
        return proxy(DatabaseMetaData.class, (m, args) -> {
            Object ret = call.handle(m, args);
            if (!Set.of("getSchemas", "getTables", "getColumns").contains(m.getName())) {
                return ret;
            }
            ResultSet rs = (ResultSet) ret;
            return proxy(ResultSet.class, (rm, rargs) -> {
                if (!rm.getName().equals("next")) {
                    Object value = invoke(rs, rm, rargs);
                    return "BASE TABLE".equals(value) ? "TABLE" : value;
                }
                boolean next;
                do {
                    next = rs.next();
                } while (next && hidden.hides(rs));
                return next;
            });
        });
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(prefix);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // Always an empty array, whatever the URL and properties, where a vendor driver lists the
        // connection properties it understands.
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
