package org.garvora.collectors.jdbc.snowflake;

import java.io.File;
import java.util.Properties;
import java.util.StringJoiner;

import org.garvora.KosCollectorsTerms.CollectorExecutionMessageLevelEnum;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageTypeEnum;
import org.garvora.events.EventReporter;
import org.garvora.events.KosCollectorEvent;

public final class SnowflakeUtil {

    /**
     * Example: jdbc:snowflake://acme.snowflakecomputing.com/?role=R&warehouse=W. Null values are
     * left out.
     */
    public static String makeJdbcUrl(String host, String role, String application, String warehouse) {
        StringJoiner parameters = new StringJoiner("&", "jdbc:snowflake://" + host + "/?", "");
        if (role != null) {
            parameters.add("role=" + role);
        }
        if (warehouse != null) {
            parameters.add("warehouse=" + warehouse);
        }
        if (application != null) {
            parameters.add("application=" + application);
        }
        return parameters.toString();
    }

    /**
     * Sets the driver's key-pair authentication properties. A key file that cannot be read is
     * reported; the driver then fails to connect.
     */
    public static void addKeyFileToProperties(Properties properties, String keyFile, String keyFilePassword, EventReporter eventReporter) {
        if (!new File(keyFile).canRead()) {
            eventReporter.reportEvent(KosCollectorEvent.builder()
                    .level(CollectorExecutionMessageLevelEnum.Warning)
                    .type(CollectorExecutionMessageTypeEnum.Configuration)
                    .source(SnowflakeUtil.class)
                    .message("The Snowflake private key file " + keyFile + " cannot be read.")
                    .build());
        }
        properties.put("private_key_file", keyFile);
        if (keyFilePassword != null) {
            properties.put("private_key_file_pwd", keyFilePassword);
        }
    }
}
