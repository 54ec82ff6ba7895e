package org.garvora.collectors.oracle;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.garvora.AbstractDefaultIriMint;
import org.garvora.collectors.jdbc.DatabaseAsset;

/**
 * Package IRIs are coined like the JDBC mint's: "pkg/{hash}" and "cat/{catalog}/rec/{hash}" over
 * the same qualified name parts.
 */
public class OracleIriMintFactory {

    private static final String PACKAGE_QUALIFIER = "pkg";

    public OracleIriMint createMint(Model catalogModel, String iriBase) {
        return new Mint(catalogModel, iriBase);
    }

    private static final class Mint extends AbstractDefaultIriMint implements OracleIriMint {

        Mint(Model catalogModel, String iriBase) {
            super(catalogModel, iriBase);
        }

        @Override
        public Resource coinPackageIri(DatabaseAsset databaseAsset, String schemaName, String packageName) {
            return coinResource(PACKAGE_QUALIFIER, hashCatalogRecordParts(
                    databaseAsset.makeQualifiedNameArray(PACKAGE_QUALIFIER, schemaName, packageName)));
        }

        @Override
        public Resource coinPackageRecordResourceIri(String catalogName, DatabaseAsset databaseAsset, String schemaName, String packageName) {
            return coinResource("cat", catalogName, "rec", hashCatalogRecordParts(
                    databaseAsset.makeQualifiedNameArray(PACKAGE_QUALIFIER, schemaName, packageName)));
        }
    }
}
