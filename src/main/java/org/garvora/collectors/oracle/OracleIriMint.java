package org.garvora.collectors.oracle;

import org.apache.jena.rdf.model.Resource;
import org.garvora.collectors.jdbc.DatabaseAsset;

/**
 * IRIs of Oracle packages and of their catalog records.
 */
public interface OracleIriMint {

    Resource coinPackageIri(DatabaseAsset databaseAsset, String schemaName, String packageName);

    Resource coinPackageRecordResourceIri(String catalogName, DatabaseAsset databaseAsset, String schemaName, String packageName);
}
