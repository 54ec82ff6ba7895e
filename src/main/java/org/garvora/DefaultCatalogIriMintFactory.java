/*
 * Coins catalog IRIs for generic data resources, generic tables and columns, and file containers,
 * each as an entity IRI plus a per-catalog record IRI. createMint returns a fresh Mint over the
 * given model and base. Each coin method asks the asset for its name array, built from a type
 * qualifier and any extra names, hashes that array, and passes the result to coinResource from
 * AbstractDefaultIriMint.
 */
package org.garvora;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.garvora.collectors.FileContainerAsset;
import org.garvora.collectors.GenericIdentifiableAsset;

/**
 * Same layout as DefaultJdbcIriMintFactory: an entity is coined under its qualifier, its record
 * under "cat", the catalog name and "rec", both from the same hashed name array.
 */
public class DefaultCatalogIriMintFactory implements CatalogIriMint.Factory {

    /**
     * The qualifier goes into the hashed name array, so a table and a data resource built from the
     * same asset never share a hash. The qualifier also leads the entity IRI.
     */
    private static final String GENERIC_DATA_RESOURCE_QUALIFIER = "gds";
    private static final String GENERIC_TABLE_QUALIFIER = "gtbl";
    private static final String GENERIC_COLUMN_QUALIFIER = "gcol";
    private static final String FILE_CONTAINER_QUALIFIER = "fc";

    @Override
    public CatalogIriMint createMint(Model catalogModel, String iriBase) {
        return new Mint(catalogModel, iriBase);
    }

    private static final class Mint extends AbstractDefaultIriMint implements CatalogIriMint {

        Mint(Model catalogModel, String iriBase) {
            super(catalogModel, iriBase);
        }

        private Resource coinEntity(IdentifiableAsset asset, String qualifier, String... names) {
            return coinResource(qualifier, hashCatalogRecordParts(asset.makeQualifiedNameArray(qualifier, names)));
        }

        /**
         * Records lead with "cat", the catalog and "rec" instead of the qualifier, so only the
         * hashed array tells record kinds apart. An asset gets one entity IRI overall and one
         * record IRI per catalog.
         */
        private Resource coinRecord(String catalog, IdentifiableAsset asset, String qualifier, String... names) {
            return coinResource("cat", catalog, "rec", hashCatalogRecordParts(asset.makeQualifiedNameArray(qualifier, names)));
        }

        @Override
        public Resource coinGenericDataResourceIri(GenericIdentifiableAsset asset) {
            return coinEntity(asset, GENERIC_DATA_RESOURCE_QUALIFIER);
        }

        @Override
        public Resource coinGenericDataResourceRecordIri(String catalog, GenericIdentifiableAsset asset) {
            return coinRecord(catalog, asset, GENERIC_DATA_RESOURCE_QUALIFIER);
        }

        @Override
        public Resource coinGenericTableIri(IdentifiableAsset parentAsset, String table) {
            return coinEntity(parentAsset, GENERIC_TABLE_QUALIFIER, table);
        }

        @Override
        public Resource coinGenericTableRecordIri(String catalog, IdentifiableAsset parentAsset, String table) {
            return coinRecord(catalog, parentAsset, GENERIC_TABLE_QUALIFIER, table);
        }

        /**
         * Columns hash both the table and the column name, so same-named columns in different
         * tables of one parent get different IRIs.
         */
        @Override
        public Resource coinGenericTableColumnIri(IdentifiableAsset parentAsset, String table, String column) {
            return coinEntity(parentAsset, GENERIC_COLUMN_QUALIFIER, table, column);
        }

        @Override
        public Resource coinGenericTableColumnRecordIri(String catalog, IdentifiableAsset parentAsset, String table,
                                                        String column) {
            return coinRecord(catalog, parentAsset, GENERIC_COLUMN_QUALIFIER, table, column);
        }

        @Override
        public Resource coinFileContainerIri(FileContainerAsset asset) {
            return coinEntity(asset, FILE_CONTAINER_QUALIFIER);
        }

        @Override
        public Resource coinFileContainerRecordIri(String catalog, FileContainerAsset asset) {
            return coinRecord(catalog, asset, FILE_CONTAINER_QUALIFIER);
        }
    }
}
