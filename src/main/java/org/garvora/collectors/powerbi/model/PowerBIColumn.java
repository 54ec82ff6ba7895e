/*
 * Jackson-bound column description with Lombok accessors; fields missing from the JSON stay null,
 * the Boolean isHidden included.
 */
package org.garvora.collectors.powerbi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A column of a scanned dataset table, or an attribute of a dataflow entity (name and type only).
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class PowerBIColumn {
    private String name;
    private String dataType;
    private String dataCategory;
    private String formatString;
    private Boolean isHidden;
    /**
     * The JSON key is summarizeBy, while the field and its accessors use summarizedBy.
     */
    @JsonProperty("summarizeBy")
    private String summarizedBy;
    private String columnType;
    private String expression;

    /**
     * Compares ignoring case, so "calculated" gives true, and a null columnType gives false rather
     * than throwing.
     */
    public boolean isCalculated() {
        return "Calculated".equalsIgnoreCase(columnType);
    }
}
