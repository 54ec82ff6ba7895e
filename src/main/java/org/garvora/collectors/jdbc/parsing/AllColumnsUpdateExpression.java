/*
 * Mutable Lombok data for one SET group. ParsedInsertUpdate pairs columns with expressions by
 * index, or shares the first expression across all the columns.
 */
package org.garvora.collectors.jdbc.parsing;

import java.util.List;

import lombok.Data;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;

/**
 * One SET group of an UPDATE: its columns and the expressions assigned to them.
 */
@Data
public class AllColumnsUpdateExpression {
    private List<Column> columns;
    private List<Expression> expressions;
}
