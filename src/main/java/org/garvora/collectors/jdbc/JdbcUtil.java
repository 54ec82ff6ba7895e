/*
 * Builds the Properties handed to the connection factory from the credentials and the
 * --jdbc-property map.
 */
package org.garvora.collectors.jdbc;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public final class JdbcUtil {

    /**
     * Empty user and password are left out, so the driver's own defaults apply (the --user option
     * defaults to ""). The JDBC properties are added last and may override either.
     */
    public static Properties getConnectionProperties(String user, String password, Map<String, String> jdbcProperties) {
        Properties properties = new Properties();
        if (StringUtils.isNotEmpty(user)) {
            properties.put("user", user);
        }
        if (StringUtils.isNotEmpty(password)) {
            properties.put("password", password);
        }
        if (jdbcProperties != null) {
            // For example, an empty user with jdbcProperties user=svc gives user=svc. A null map
            // adds nothing.
            properties.putAll(jdbcProperties);
        }
        return properties;
    }
}
