/*
 * Declares how a JDBC collector mints Jena Resources that name databases, schemas, tables,
 * columns, functions, stored procedures, triggers, user-defined types and synonyms. There are two
 * parallel sets of methods. The cIRI set builds an identifier from a DatabaseAsset plus the names
 * of the object's enclosing schema and table. The rIRI set takes the same arguments behind a
 * leading default catalog identifier. The nested Factory produces a mint for a given Model and
 * collection URI.
 */
package org.garvora.collectors.jdbc;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;

/**
 *
 * Separate cIRI coinage/minting context.
 *
 *
 *
 */
public interface JdbcIriMint {

    /*
     * cIRI coinage
     */

    Resource coinDatabaseIri(DatabaseAsset databaseAsset);

    /**
     * Each object below a database is identified by the asset plus its schema name, and a table
     * name is added for columns.
     */
    Resource coinDbSchemaUri(DatabaseAsset databaseAsset, String schemaName);

    Resource coinTableUri(DatabaseAsset targetDatabaseAsset, String schemaName, String tableName);

    Resource coinColumnUri(DatabaseAsset targetDatabaseAsset, String schemaName, String tableName, String columnName);

    Resource coinFunctionUri(DatabaseAsset databaseAsset, String schemaName, String function);

    Resource coinStoredProcedureUri(DatabaseAsset databaseAsset, String schemaName, String function);

    Resource coinTriggerUri(DatabaseAsset targetDatabaseAsset, String schemaName, String triggerName);

    Resource coinUserDefinedTypeUri(DatabaseAsset targetDatabaseAsset, String schemaName, String typeName);

    Resource coinSynonymUri(DatabaseAsset targetDatabaseAsset, String schemaName, String typeName);

    /*
     * rIRI coinage
     */

    Resource coinDatabaseRecordIri(String defaultCatalogIdentifier, DatabaseAsset databaseAsset);

    /**
     * Takes the same arguments as coinDbSchemaUri, preceded by the default catalog identifier; the
     * record methods below follow the same pattern.
     */
    Resource coinDbSchemaRecordIri(String defaultCatalogIdentifier, DatabaseAsset databaseAsset, String schemaName);

    Resource coinTableRecordUri(String defaultCatalogIdentifier, DatabaseAsset databaseAsset, String schemaName, String tableName);

    Resource coinColumnRecordUri(String defaultCatalogIdentifier, DatabaseAsset databaseAsset, String schemaName, String tableName, String columnName);

    Resource coinFunctionRecordUri(String defaultCatalogIdentifier, DatabaseAsset databaseAsset, String schemaName, String name);

    Resource coinStoredProcedureRecordUri(String defaultCatalogIdentifier, DatabaseAsset databaseAsset, String schemaName, String name);

    Resource coinTriggerRecordUri(String defaultCatalogIdentifier, DatabaseAsset databaseAsset, String schemaName, String name);

    Resource coinUserDefinedTypeRecordUri(String defaultCatalogIdentifier, DatabaseAsset databaseAsset, String schemaName, String name);

    Resource coinSynonymRecordUri(String defaultCatalogIdentifier, DatabaseAsset databaseAsset, String schemaName, String name);

    /**
     * Factory for creating JdbcIriMinters.
     *
     */
    public interface Factory {
        /**
         * Receives the Jena Model and collection URI string that the returned mint is created for.
         */
        JdbcIriMint createMint(Model model, String collectionUri);
    }
}
