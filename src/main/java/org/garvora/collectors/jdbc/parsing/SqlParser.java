package org.garvora.collectors.jdbc.parsing;

/**
 * Parses SQL text into a ParsedSelect that can then be resolved against the database.
 */
public interface SqlParser {

    ParsedSelect parseSelectStatement(String sql);

    ParsedSelect parseCreateViewStatement(String sql);
}
