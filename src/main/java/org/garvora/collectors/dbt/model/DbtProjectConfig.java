/*
 * Immutable Lombok value holding only the project name, with equality by name.
 */
package org.garvora.collectors.dbt.model;

import lombok.Value;

/**
 * The settings of a dbt project (dbt_project.yml) that the collectors use.
 */
@Value
public class DbtProjectConfig {
    String name;
}
