// The common part of the JDBC stand-ins: registration in place of the vendor's driver, URL matching by prefix, the
// fixed Driver answers and the helpers for the java.lang.reflect.Proxy wrappers they put around H2 or pgjdbc objects.
package stubs.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collections;
import java.util.Properties;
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

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(prefix);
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
