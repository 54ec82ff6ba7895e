/*
 * Supplies the stored-procedure IRI to the routine-lineage writing in
 * AbstractDatabaseRoutineLineageCatalogWriter. The catalog model and mint go to the superclass.
 */
package org.garvora.collectors.jdbc.parsing;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.garvora.collectors.jdbc.DatabaseAsset;
import org.garvora.collectors.jdbc.JdbcIriMint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to write lineage of database stored procedures
 */
public class StoredProcedureLineageCatalogWriter extends AbstractDatabaseRoutineLineageCatalogWriter {

    private static final Logger log = LoggerFactory.getLogger(StoredProcedureLineageCatalogWriter.class);

    public StoredProcedureLineageCatalogWriter(Model catalogModel, JdbcIriMint mint) {
        super(catalogModel, mint);
    }

    /**
     * Delegates to the mint's stored-procedure coining with the asset, schema and routine name
     * unchanged.
     */
    @Override
    protected Resource coinRoutineIri(DatabaseAsset databaseAsset, String databaseSchema, String routineName) {
        return mint.coinStoredProcedureUri(databaseAsset, databaseSchema, routineName);
    }
}
