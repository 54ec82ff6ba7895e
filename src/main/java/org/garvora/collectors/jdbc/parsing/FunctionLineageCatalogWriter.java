/*
 * Supplies the function-specific IRI to the shared routine lineage writer, which receives the
 * catalog model and the mint through this constructor.
 */
package org.garvora.collectors.jdbc.parsing;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.garvora.collectors.jdbc.DatabaseAsset;
import org.garvora.collectors.jdbc.JdbcIriMint;

/**
 * Used to write lineage of database functions
 */
public class FunctionLineageCatalogWriter extends AbstractDatabaseRoutineLineageCatalogWriter {

    public FunctionLineageCatalogWriter(Model catalogModel, JdbcIriMint mint) {
        super(catalogModel, mint);
    }

    @Override
    protected Resource coinRoutineIri(DatabaseAsset databaseAsset, String databaseSchema, String routineName) {
        // The database asset, schema and routine name together pick the function's resource.
        return mint.coinFunctionUri(databaseAsset, databaseSchema, routineName);
    }
}
