/*
 * Describes a database's type sets and SQL fragments. The statistics code uses the type tests to
 * choose aggregates and getLiteralForValue to read MIN and MAX. Every method except the three type
 * sets has a default, so a dialect overrides only what differs.
 */
package org.garvora.collectors.jdbc;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * SQL and type rules of a database, used to build and read the statistics queries. Type names are
 * matched ignoring case, because drivers differ in the case they report (int4 against INTEGER).
 */
public interface JdbcDialect {

    Set<String> getIntegralTypes();

    Set<String> getFractionalTypes();

    Set<String> getStringTypes();

    /**
     * The defaults ignore decimalDigits and test the name alone; overriding dialects receive it
     * too.
     */
    default boolean isIntegral(String typeName, int decimalDigits) {
        return containsIgnoreCase(getIntegralTypes(), typeName);
    }

    default boolean isFractional(String typeName, int decimalDigits) {
        return containsIgnoreCase(getFractionalTypes(), typeName);
    }

    default boolean isNumeric(String typeName, int decimalDigits) {
        return isIntegral(typeName, decimalDigits) || isFractional(typeName, decimalDigits);
    }

    default boolean isString(String typeName) {
        return containsIgnoreCase(getStringTypes(), typeName);
    }

    /**
     * Must stay within the types the statistics reader reads MIN and MAX for.
     */
    default boolean isComparable(String typeName, int decimalDigits) {
        // A null type name is neither numeric nor string, so it is never comparable.
        return isNumeric(typeName, decimalDigits) || isString(typeName);
    }

    default boolean isCountDistinctSupported() {
        return true;
    }

    default boolean isSamplingSupported() {
        return true;
    }

    default String generateSamplingString(int targetSampleSize, int samplePercent) {
        // The default ignores targetSampleSize and asks for samplePercent percent of the table;
        // for example, 5 gives TABLESAMPLE SYSTEM (5).
        return "TABLESAMPLE SYSTEM (" + samplePercent + ")";
    }

    default String getStandardDeviationFunction() {
        return "STDDEV_SAMP";
    }

    default String getStringLengthFn() {
        return "LENGTH";
    }

    default String getDoublePrecisionTypeName() {
        return "DOUBLE";
    }

    default String quoteId(String identifier) {
        return "\"" + identifier + "\"";
    }

    /**
     * Quotes each non-null part and joins them with dots.
     */
    default String quoteId(String... identifiers) {
        // For example, quoteId(null, "public", "orders") gives "public"."orders". The method
        // reference picks the single-argument overload, so each part is quoted once.
        return Stream.of(identifiers).filter(Objects::nonNull).map(this::quoteId).collect(Collectors.joining("."));
    }

    default String createQualifiedTableName(String databaseName, String databaseSchema, String tableName) {
        return quoteId(databaseName, databaseSchema, tableName);
    }

    /**
     * Reads a MIN or MAX value as an xsd:integer, xsd:decimal or string literal, by column type.
     * Returns null for SQL NULL.
     */
    default Literal getLiteralForValue(ResultSet rs, String typeName, int decimalDigits, int index) throws SQLException {
        if (isNumeric(typeName, decimalDigits)) {
            BigDecimal value = rs.getBigDecimal(index);
            if (value == null) {
                return null;
            }
            // toBigInteger drops any fraction for an integral type, so 12.70 becomes 12. A
            // fractional type keeps 12.70 as an xsd:decimal.
            return isIntegral(typeName, decimalDigits)
                    ? ResourceFactory.createTypedLiteral(value.toBigInteger())
                    : ResourceFactory.createTypedLiteral(value);
        }
        // Every other type, including a null type name, is read as text.
        String value = rs.getString(index);
        return value == null ? null : ResourceFactory.createStringLiteral(value);
    }

    private static boolean containsIgnoreCase(Set<String> typeNames, String typeName) {
        // A null name never matches any set.
        return typeName != null && typeNames.stream().anyMatch(typeName::equalsIgnoreCase);
    }
}
