/*
 * Being a single-method interface, it lets each database context return a lambda.
 */
package org.garvora.collectors.jdbc;

/**
 * Converts an identifier as written in SQL to the form the database stores it in.
 */
@FunctionalInterface
public interface LiteralIdentifierConverter {

    String convertLiteralIdentifier(String identifier);

    /**
     * True when an unquoted mixed-case identifier keeps its case through the conversion.
     */
    default boolean usesCaseSensitiveIdentifiers() {
        // An upper-casing converter gives AB and so reports false; MySQL's converter keeps case
        // and reports true.
        return "aB".equals(convertLiteralIdentifier("aB"));
    }
}
