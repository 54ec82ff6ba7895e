/*
 * Each database type supplies one implementation. SQL parsing reads identifier conversion, column
 * lookup and case rules from it. Lineage writing asks it which database asset a source column
 * belongs to.
 */
package org.garvora.collectors.jdbc;

import java.util.function.Function;

import org.apache.jena.rdf.model.Resource;
import org.garvora.collectors.jdbc.parsing.AccessResolver;
import org.garvora.collectors.jdbc.parsing.ColumnFinder;
import org.garvora.collectors.jdbc.parsing.SourceColumn;
import org.garvora.collectors.jdbc.parsing.UnaliasedExpressionNameConverter;

/**
 * The rules of one type of database that SQL parsing and lineage writing depend on.
 */
public interface DatabaseCollectorContext {

    Resource getDatabaseTypeResource();

    /**
     * Converts general identifiers; column names have their own converter below, which may apply
     * different rules.
     */
    LiteralIdentifierConverter getLiteralIdentifierConverter();

    LiteralIdentifierConverter getColumnLiteralIdentifierConverter();

    Function<String, String> getColumnExpressionNameConverter();

    UnaliasedExpressionNameConverter getUnaliasedExpressionNameConverter();

    ColumnFinder getColumnFinder();

    AccessResolver getAccessResolver();

    Function<String, Boolean> getQuasiReservedNameDetector();

    /**
     * DB2 and Netezza return false here, MySQL true.
     */
    boolean isIgnoreCaseInSql();

    Function<String, String> getSqlPreprocessor();

    /**
     * The database asset a lineage source column belongs to, given the asset of the target.
     */
    DatabaseAsset buildSourceColumnDatabaseAsset(DatabaseAsset targetDatabaseAsset, SourceColumn sourceColumn);
}
