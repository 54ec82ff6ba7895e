package org.garvora.collectors.jdbc.parsing;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * A column of a select's result, with the table columns it reads. An expression column carries
 * the text of its expression.
 */
@Value
@Builder
public class SelectResultColumn {
    String name;
    @Builder.Default
    List<SourceColumn> sourceColumns = new ArrayList<>();
    boolean expressionColumn;
    String expressionFormula;

    SelectResultColumn copy(String newName) {
        return new SelectResultColumn(newName, new ArrayList<>(sourceColumns), expressionColumn, expressionFormula);
    }
}
