/*
 * Jackson mapping of a policy entry; Policy and its nested Role both map names from PascalCase
 * JSON and both ignore unknown fields.
 */
package org.garvora.collectors.ssrs.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;

/**
 * One entry of an item's "Policies": a group or user and the roles it holds on the item.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class Policy {
    private String groupUserName;
    /**
     * An array, so a JSON entry without Roles leaves it null rather than empty.
     */
    private Role[] roles;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
    public static class Role {
        private String name;
        private String description;
    }
}
