/*
 * Settings for the dbt Cloud collector, built with the inherited Lombok super-builder so the base
 * API-collector fields are set alongside these. Besides plain getters, it turns the raw NAME=VALUE
 * header strings into a map that API calls can send.
 */
package org.garvora.collectors.dbt;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

import org.garvora.collectors.ApiCollectorConfig;

/**
 * The account is a dbt Cloud id; project, environment and job are each an id or a name.
 */
@SuperBuilder
@Getter
public class DbtCloudCollectorConfig extends ApiCollectorConfig {
    private final String dbtCloudHost;
    private final String dbtCloudApiKey;
    private final Integer account;
    private final String project;
    private final String environmentIdOrName;
    private final String jobIdOrName;
    /**
     * Null means no run was named.
     */
    private final Integer runIdentifier;
    private final int maxRetries;
    private final int retryDelay;
    /**
     * Defaults to an empty list when the builder is not given headers, so the header map below
     * starts from an empty stream rather than null.
     */
    @Builder.Default
    private final List<String> apiHttpHeaders = List.of();

    /**
     * The headers as name to value, each entry split at its first "="; a later entry for the same
     * name wins.
     */
    public Map<String, String> getApiHttpHeaderMap() {
        // Example: ["X-A=1=2", "X-B", "X-A=3"] gives {X-A: "3", X-B: ""}; the limit of 2 keeps "="
        // inside the value, a missing "=" yields an empty value, and the merge function keeps the
        // later duplicate instead of throwing.
        return apiHttpHeaders.stream()
                .map(header -> header.split("=", 2))
                .collect(Collectors.toMap(parts -> parts[0], parts -> parts.length > 1 ? parts[1] : "", (first, last) -> last));
    }
}
