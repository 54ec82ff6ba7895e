package org.garvora.collectors.jdbc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.garvora.KosCollectorsTerms;
import org.garvora.events.EventReporter;
import org.garvora.events.KosCollectorEvent;

/**
 * Keeps one connection per JDBC URL and user for a whole run, so tables read from the same
 * database share it. Connections open lazily, on first use.
 */
public class DatabaseConnectionCache {

    private final EventReporter eventReporter;
    private final Map<String, ResilientConnection> connections = new LinkedHashMap<>();

    public DatabaseConnectionCache(EventReporter eventReporter) {
        this.eventReporter = eventReporter;
    }

    public ResilientConnection getConnection(ConnectionFactory connectionFactory, String url, String user, String password) {
        return connections.computeIfAbsent(url + "\u0000" + user,
                k -> new ResilientConnection(connectionFactory, url, user, password));
    }

    public ResilientConnection getConnection(ConnectionFactory connectionFactory, String url, Properties properties) {
        return connections.computeIfAbsent(url + "\u0000" + properties.getProperty("user"),
                k -> new ResilientConnection(connectionFactory, url, properties));
    }

    /**
     * Closes every cached connection; a failure is reported as a warning and the others are still
     * closed.
     */
    public void close() {
        connections.values().forEach(connection -> {
            try {
                connection.close();
            } catch (Exception e) {
                eventReporter.reportEvent(KosCollectorEvent.builder()
                        .level(KosCollectorsTerms.CollectorExecutionMessageLevelEnum.Warning)
                        .type(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Connection)
                        .message("Unable to close a database connection: " + e.getMessage())
                        .source(DatabaseConnectionCache.class)
                        .throwable(e)
                        .build());
            }
        });
        connections.clear();
    }
}
