/*
 * Base for JDBC collector contexts that fixes the database type and supplies the defaults of the
 * JdbcCollectorContext interface: identity name conversion, no quasi-reserved names, the default
 * access resolver and SQL preprocessor, and one caching column finder per context. Subclasses
 * override only what their database handles differently. Column literals use the same converter as
 * other identifiers unless getColumnLiteralIdentifierConverter is overridden, and source columns
 * naming another database get their own database asset.
 */
package org.garvora.collectors.jdbc;

import java.util.function.Function;

import lombok.Getter;

import org.apache.jena.rdf.model.Resource;
import org.garvora.collectors.jdbc.parsing.AccessResolver;
import org.garvora.collectors.jdbc.parsing.ColumnFinder;
import org.garvora.collectors.jdbc.parsing.DefaultCachingColumnFinder;
import org.garvora.collectors.jdbc.parsing.JSqlParser;
import org.garvora.collectors.jdbc.parsing.SourceColumn;

public abstract class AbstractJdbcCollectorContext implements JdbcCollectorContext {

    /**
     * Leaves column expression names unchanged.
     */
    protected static final Function<String, String> DEFAULT_COLUMN_EXPRESSION_NAME_CONVERTER = Function.identity();

    /**
     * Treats no name as quasi-reserved.
     */
    protected static final Function<String, Boolean> DEFAULT_QUASI_RESERVED_NAME_DETECTOR = name -> false;

    /**
     * Unquoted identifiers are uppercased; a value wrapped in double quotes loses its quotes and
     * keeps its case. Null stays null.
     */
    protected static final LiteralIdentifierConverter UPPER_CASE_UNQUOTED_IDENTIFIER_CONVERTER = identifier -> {
        String ret = identifier;
        // Only a value that both starts and ends with a double quote counts as quoted: "orders"
        // becomes ORDERS, a lone leading quote also gets uppercased, and "\"Orders\"" is handled
        // below.
        if (identifier != null && (!identifier.startsWith("\"") || !identifier.endsWith("\""))) {
            ret = identifier.toUpperCase();
        } else if (identifier != null) {
            // Removes every double quote, inner ones included, so "\"Orders\"" becomes Orders with
            // its case kept.
            ret = identifier.replaceAll("\"", "");
        }
        return ret;
    };

    @Getter
    private final Resource databaseTypeResource;

    /**
     * Caches columns for the life of the context, which is shared by every caller of its type.
     */
    protected final ColumnFinder defaultColumnFinder = new DefaultCachingColumnFinder();

    protected AbstractJdbcCollectorContext(Resource databaseTypeResource) {
        this.databaseTypeResource = databaseTypeResource;
    }

    @Override
    public AccessResolver getAccessResolver() {
        return AccessResolver.DEFAULT;
    }

    @Override
    public Function<String, String> getColumnExpressionNameConverter() {
        return DEFAULT_COLUMN_EXPRESSION_NAME_CONVERTER;
    }

    @Override
    public ColumnFinder getColumnFinder() {
        return defaultColumnFinder;
    }

    @Override
    public Function<String, Boolean> getQuasiReservedNameDetector() {
        return DEFAULT_QUASI_RESERVED_NAME_DETECTOR;
    }

    /**
     * Delegates to getLiteralIdentifierConverter, so overriding that method also changes how
     * column literals are converted.
     */
    @Override
    public LiteralIdentifierConverter getColumnLiteralIdentifierConverter() {
        return getLiteralIdentifierConverter();
    }

    @Override
    public Function<String, String> getSqlPreprocessor() {
        return JSqlParser.DEFAULT_PREPROCESSOR;
    }

    /**
     * A source column naming another database, ignoring case, gets an asset with that name as id
     * and name; otherwise the target's asset is used.
     */
    @Override
    public DatabaseAsset buildSourceColumnDatabaseAsset(DatabaseAsset targetDatabaseAsset, SourceColumn sourceColumn) {
        // Keeps the target's asset when the source column names no database.
        DatabaseAsset ret = targetDatabaseAsset;
        // With a target named SALES, a source database "sales" keeps the target asset, while "hr"
        // gets a new asset with id and name "hr".
        if (sourceColumn.getDatabaseName() != null &&
            !sourceColumn.getDatabaseName().equalsIgnoreCase(targetDatabaseAsset.getName())) {
            // The new asset inherits the target's context, sub-context and location; only id and
            // name change.
            ret = DatabaseAsset.builder()
                               .context(targetDatabaseAsset.getContext())
                               .subContext(targetDatabaseAsset.getSubContext())
                               .location(targetDatabaseAsset.getLocation())
                               .id(sourceColumn.getDatabaseName())
                               .name(sourceColumn.getDatabaseName())
                               .build();
        }
        return ret;
    }
}
