/*
 * Measure of a scanned dataset table: name, description, format string, expression text and a
 * nullable hidden flag, bound from JSON.
 */
package org.garvora.collectors.powerbi.model.adminapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class Measure {
    private String name;
    private String description;
    private String formatString;
    private String expression;
    private Boolean isHidden;
}
