/*
 * Scanned dataset table that extends PowerBITable with a hidden flag, measures and partition
 * sources. getSourceExpression exposes only the expression of the first source.
 */
package org.garvora.collectors.powerbi.model.adminapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.garvora.collectors.powerbi.model.PowerBITable;

@Getter
@Setter
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataSourceTable extends PowerBITable {
    /**
     * A primitive boolean, so a missing isHidden reads as false, unlike the nullable Boolean in
     * PowerBIColumn.
     */
    @JsonProperty("isHidden")
    private boolean hidden;
    private Measure[] measures;
    private Source[] source;

    /**
     * The M expression of the table's first partition source, or null.
     */
    public String getSourceExpression() {
        // A null array and an empty array both give null; sources after the first are never read.
        return source == null || source.length == 0 ? null : source[0].getExpression();
    }

    @Getter
    @Setter
    @ToString
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Source {
        private String expression;
    }
}
