/*
 * Maps one project from the API with its repository hidden behind a name getter, and turns the
 * project into the settings object the dbt model code uses.
 */
package org.garvora.collectors.dbt.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

import org.garvora.collectors.dbt.model.DbtProjectConfig;

/**
 * A dbt Cloud project as the API returns it.
 */
@Getter
public class Project {
    private Integer id;
    private String name;
    @Getter(lombok.AccessLevel.NONE)
    @JsonProperty
    private Repository repository;

    /**
     * The repository's full name (e.g. "acme/jaffle-shop"), else its remote URL; null without a
     * repository.
     */
    public String getRepositoryName() {
        // A full name of "acme/shop" wins over any remote URL; the URL is used only when the full
        // name is null.
        return repository == null ? null : repository.fullName != null ? repository.fullName : repository.remoteUrl;
    }

    /**
     * Only the project name is carried over.
     */
    public DbtProjectConfig asDbtProjectConfig() {
        return new DbtProjectConfig(name);
    }

    /**
     * Jackson fills these from full_name and remote_url through the snake-case mapper.
     */
    static class Repository {
        public String fullName;
        public String remoteUrl;
    }
}
