/*
 * Describes the warehouse a dbt project is built in, built either directly or from a dbt Cloud
 * environment's connection. fromEnvironment picks host, port and database out of adapter-specific
 * connection settings, and getDatabaseType maps the adapter type onto a database-type resource
 * through DatabaseTypeUtil.
 */
package org.garvora.collectors.dbt.model;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Getter;

import org.apache.jena.rdf.model.Resource;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageLevelEnum;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageTypeEnum;
import org.garvora.collectors.dbt.cloud.Environment;
import org.garvora.collectors.jdbc.DatabaseTypeUtil;
import org.garvora.events.EventReporter;
import org.garvora.events.KosCollectorEvent;

/**
 * A dbt target (an "output" of profiles.yml): the warehouse a dbt project is built in.
 */
@Getter
@Builder
public class Output {
    /**
     * The adapter name, such as "postgres".
     */
    private final String type;
    private final String host;
    /**
     * Null when the settings hold no numeric port.
     */
    private final Integer port;
    private final String database;

    /**
     * The target of a dbt Cloud environment's connection; null for no environment, or, after a
     * warning, for an environment without a connection.
     */
    public static Output fromEnvironment(Environment environment, EventReporter eventReporter) {
        if (environment == null) {
            return null;
        }
        // Reported as a lineage warning through the given reporter, which must be non-null in this
        // case.
        if (environment.getConnectionType() == null) {
            eventReporter.reportEvent(KosCollectorEvent.builder()
                    .level(CollectorExecutionMessageLevelEnum.Warning)
                    .type(CollectorExecutionMessageTypeEnum.Lineage)
                    .message("Environment " + environment.getName() + " has no connection, so the warehouse of the dbt project is unknown.")
                    .source(Output.class)
                    .build());
            return null;
        }
        // Adapters name the same settings differently, e.g. Postgres "hostname", Snowflake "account".
        final Map<String, Object> details = environment.getConnectionDetails();
        return Output.builder()
                .type(environment.getConnectionType())
                .host(firstDetail(details, "hostname", "host", "account"))
                .port(details.get("port") instanceof Number port ? port.intValue() : null)
                .database(firstDetail(details, "dbname", "database", "catalog"))
                .build();
    }

    /**
     * The KOS database type of the adapter, or null when there is none for it.
     */
    public Resource getDatabaseType() {
        // "postgres" is renamed to "postgresql" before the lookup; a null type is looked up as the
        // text "null".
        final var info = DatabaseTypeUtil.getDatabaseTypeInfo("postgres".equals(type) ? "postgresql" : String.valueOf(type));
        return info == null ? null : info.getDatabaseTypeResource();
    }

    private static String firstDetail(Map<String, Object> details, String... keys) {
        // Keys whose values are null or absent are skipped; non-text values, such as numbers, are
        // turned into text.
        return Stream.of(keys).map(details::get).filter(Objects::nonNull).map(Object::toString).findFirst().orElse(null);
    }
}
