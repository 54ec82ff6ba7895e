/*
 * Record methods take a catalog name in addition to the same arguments as the matching asset
 * method, and table and column IRIs are coined under a parent asset.
 */
package org.garvora;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.garvora.collectors.FileContainerAsset;
import org.garvora.collectors.GenericIdentifiableAsset;

/**
 * Coins IRIs for assets that are not database objects, and for their catalog records.
 */
public interface CatalogIriMint {

    Resource coinGenericDataResourceIri(GenericIdentifiableAsset asset);

    Resource coinGenericDataResourceRecordIri(String catalog, GenericIdentifiableAsset asset);

    Resource coinGenericTableIri(IdentifiableAsset parentAsset, String table);

    Resource coinGenericTableRecordIri(String catalog, IdentifiableAsset parentAsset, String table);

    Resource coinGenericTableColumnIri(IdentifiableAsset parentAsset, String table, String column);

    Resource coinGenericTableColumnRecordIri(String catalog, IdentifiableAsset parentAsset, String table, String column);

    Resource coinFileContainerIri(FileContainerAsset asset);

    Resource coinFileContainerRecordIri(String catalog, FileContainerAsset asset);

    /**
     * collect makes one mint per run from catalogModel and the config's iriBase, so each mint is
     * tied to one model and one base.
     */
    interface Factory {
        CatalogIriMint createMint(Model catalogModel, String iriBase);
    }
}
