/*
 * Builds RDF resources (IRIs) for JDBC catalog assets in a Jena model by pairing each kind of
 * database object with a short qualifier. createMint returns a Mint bound to one model and IRI
 * base. Each Mint method calls the inherited coinResource with a set of leading segments, followed
 * by hashCatalogRecordParts applied to the array that DatabaseAsset.makeQualifiedNameArray builds
 * from that qualifier and the object's schema and object names. The leading segments are either
 * the object's qualifier or "cat", the catalog name and "rec". Each object therefore has an asset
 * IRI and a catalog record IRI that share the same hashed parts and differ only in their leading
 * segments.
 */
package org.garvora.collectors.jdbc;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.garvora.AbstractDefaultIriMint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no instance fields, so one factory can create mints for any number of models and IRI bases.
 */
public class DefaultJdbcIriMintFactory implements JdbcIriMint.Factory {

    private static final Logger log = LoggerFactory.getLogger(DefaultJdbcIriMintFactory.class);

    /**
     * Database IRI qualifier.
     */
    private final static String DATABASE_QUALIFIER = "db";
    /**
     * Database schema IRI qualifier.
     */
    private final static String DATABASE_SCHEMA_QUALIFIER = "sch";
    /**
     * Table IRI qualifier.
     */
    private final static String TABLE_QUALIFIER = "tbl";
    /**
     * Column IRI qualifier.
     */
    private final static String COLUMN_QUALIFIER = "col";
    /**
     * Function IRI qualifier.
     */
    private final static String FUNCTION_QUALIFIER = "fn";
    /**
     * Stored procedure IRI qualifier.
     */
    private final static String STORED_PROCEDURE_QUALIFIER = "spr";
    /**
     * Trigger IRI qualifier.
     */
    private final static String TRIGGER_QUALIFIER = "tr";
    /**
     * User-defined type IRI qualifier.
     */
    private final static String USER_DEFINED_TYPE_QUALIFIER = "udt";
    /**
     * Synonym IRI qualifier.
     */
    private final static String SYNONYM_QUALIFIER = "syn";

    /**
     * Each call builds a new Mint; nothing is cached, so two calls with the same model and base
     * return two separate mints.
     */
    @Override
    public JdbcIriMint createMint(Model catalogModel, String iriBase) {
        return new Mint(catalogModel, iriBase);
    }

    /**
     * The qualifier given to makeQualifiedNameArray is the same constant that leads the asset IRI.
     * Objects of different kinds with equal names therefore feed different arrays to
     * hashCatalogRecordParts: for example, function "calc" and stored procedure "calc" in schema
     * "util" use "fn" versus "spr".
     */
    private final static class Mint extends AbstractDefaultIriMint implements JdbcIriMint {

        /**
         * Both arguments go straight to AbstractDefaultIriMint and the Mint adds no fields of its
         * own, so every IRI it coins depends only on that model, that base and the method
         * arguments.
         */
        public Mint(Model catalogModel, String uriBase) {
            super(catalogModel, uriBase);
        }

        /**
         * The database record passes only the "db" qualifier to makeQualifiedNameArray, with no
         * schema or object names, so the array holds whatever the asset itself contributes.
         */
        @Override
        public Resource coinDatabaseRecordIri(final String catalogName, final DatabaseAsset databaseAsset) {
            return coinResource("cat", catalogName, "rec",
                    hashCatalogRecordParts(databaseAsset.makeQualifiedNameArray(DATABASE_QUALIFIER)));
        }

        @Override
        public Resource coinDatabaseIri(final DatabaseAsset databaseAsset) {
            return coinResource(DATABASE_QUALIFIER,
                    hashCatalogRecordParts(databaseAsset.makeQualifiedNameArray(DATABASE_QUALIFIER)));
        }

        /**
         * Hashes the same array as coinDbSchemaUri, so the record and its schema asset keep
         * identical hashed parts only while both methods pass the same qualifier and names.
         */
        @Override
        public Resource coinDbSchemaRecordIri(String catalog, DatabaseAsset databaseAsset, String schemaName) {
            return coinResource("cat", catalog, "rec",
                    hashCatalogRecordParts(databaseAsset.makeQualifiedNameArray(DATABASE_SCHEMA_QUALIFIER, schemaName)));
        }
        @Override
        public Resource coinDbSchemaUri(final DatabaseAsset databaseAsset, final String schema) {
            return coinResource(DATABASE_SCHEMA_QUALIFIER, hashCatalogRecordParts(databaseAsset.makeQualifiedNameArray(
                    DATABASE_SCHEMA_QUALIFIER, schema)));
        }

        /**
         * Example: for schema "sales" and table "orders", the hashed array comes from
         * makeQualifiedNameArray("tbl", "sales", "orders") and "tbl" leads the IRI.
         * coinTableRecordUri with catalog "main" hashes the same array but leads with "cat",
         * "main", "rec".
         */
        @Override
        public Resource coinTableUri(DatabaseAsset databaseAsset, String schema, String table) {
            return coinResource(TABLE_QUALIFIER, hashCatalogRecordParts(databaseAsset.makeQualifiedNameArray(
                    TABLE_QUALIFIER, schema, table)));
        }

        @Override
        public Resource coinTableRecordUri(final String catalog, final DatabaseAsset databaseAsset,
                                           final String schema, final String table) {
            return coinResource("cat", catalog, "rec",
                                       hashCatalogRecordParts(databaseAsset.makeQualifiedNameArray(TABLE_QUALIFIER, schema, table)));
        }

        /**
         * Columns put the table name before the column name, so equal column names in different
         * tables of one schema give different name arrays.
         */
        @Override
        public Resource coinColumnUri(DatabaseAsset databaseAsset, String schema, String table, String column) {
            return coinResource(COLUMN_QUALIFIER, hashCatalogRecordParts(databaseAsset.makeQualifiedNameArray(
                    COLUMN_QUALIFIER, schema, table, column)));
        }

        @Override
        public Resource coinColumnRecordUri(final String catalog, final DatabaseAsset databaseAsset,
                                            final String schema, final String table, final String column) {
            return coinResource("cat", catalog, "rec",
                                       hashCatalogRecordParts(databaseAsset.makeQualifiedNameArray(COLUMN_QUALIFIER, schema, table, column)));
        }

        /**
         * Changing any qualifier constant changes the array passed to hashCatalogRecordParts for
         * every object of that kind, in both the asset and the record method.
         */
        @Override
        public Resource coinFunctionUri(final DatabaseAsset databaseAsset, final String schema, final String function) {
            return coinResource(FUNCTION_QUALIFIER, hashCatalogRecordParts(databaseAsset.makeQualifiedNameArray(
                    FUNCTION_QUALIFIER, schema, function)));
        }

        @Override
        public Resource coinFunctionRecordUri(String catalog, DatabaseAsset databaseAsset, String schema,
                                              String function) {
            return coinResource("cat", catalog, "rec",
                                       hashCatalogRecordParts(databaseAsset.makeQualifiedNameArray(FUNCTION_QUALIFIER, schema, function)));
        }

        @Override
        public Resource coinStoredProcedureUri(DatabaseAsset databaseAsset, String schema, String storedProcedure) {
            return coinResource(STORED_PROCEDURE_QUALIFIER, hashCatalogRecordParts(databaseAsset.makeQualifiedNameArray(
                    STORED_PROCEDURE_QUALIFIER, schema, storedProcedure)));
        }

        @Override
        public Resource coinStoredProcedureRecordUri(String catalog, DatabaseAsset databaseAsset, String schema,
                                                     String storedProcedure) {
            return coinResource("cat", catalog, "rec",
                                       hashCatalogRecordParts(databaseAsset
                                       .makeQualifiedNameArray(STORED_PROCEDURE_QUALIFIER, schema, storedProcedure)));
        }

        /**
         * The trigger's table is not part of the array, only the schema and trigger name, so
         * same-named triggers in one schema produce the same array.
         */
        @Override
        public Resource coinTriggerUri(DatabaseAsset databaseAsset, String schema, String trigger) {
            return coinResource(TRIGGER_QUALIFIER, hashCatalogRecordParts(databaseAsset.makeQualifiedNameArray(
                    TRIGGER_QUALIFIER, schema,
                    trigger)));
        }

        @Override
        public Resource coinTriggerRecordUri(String catalog, DatabaseAsset databaseAsset, String schema,
                                             String trigger) {
            return coinResource("cat", catalog, "rec",
                                       hashCatalogRecordParts(databaseAsset.makeQualifiedNameArray(
                                               TRIGGER_QUALIFIER, schema, trigger)));
        }

        @Override
        public Resource coinUserDefinedTypeUri(DatabaseAsset databaseAsset, String schema, String userDefinedType) {
            return coinResource(USER_DEFINED_TYPE_QUALIFIER, hashCatalogRecordParts(databaseAsset
                    .makeQualifiedNameArray(USER_DEFINED_TYPE_QUALIFIER, schema, userDefinedType)));
        }

        @Override
        public Resource coinUserDefinedTypeRecordUri(String catalog, DatabaseAsset databaseAsset,
                                                     String schema, String userDefinedType) {
            return coinResource("cat", catalog, "rec",
                                       hashCatalogRecordParts(databaseAsset
                                               .makeQualifiedNameArray(USER_DEFINED_TYPE_QUALIFIER, schema, userDefinedType)));
        }

        /**
         * Like every method here, names are passed on as given, including null; how they are
         * handled is left to makeQualifiedNameArray and coinResource.
         */
        @Override
        public Resource coinSynonymUri(final DatabaseAsset databaseAsset, final String schema, final String synonym) {
            return coinResource(SYNONYM_QUALIFIER, hashCatalogRecordParts(databaseAsset.makeQualifiedNameArray(
                    SYNONYM_QUALIFIER, schema,
                    synonym)));
        }

        @Override
        public Resource coinSynonymRecordUri(String catalog, DatabaseAsset databaseAsset, String schema,
                                             String synonym) {
            return coinResource("cat", catalog, "rec",
                                       hashCatalogRecordParts(databaseAsset.makeQualifiedNameArray(SYNONYM_QUALIFIER, schema, synonym)));
        }

    }  // end class DefaultJdbcIriMintFactory.Mint

}  // end class DefaultJdbcIriMintFactory
