/*
 * Supplies the Databricks IRI mint: createMint wraps the catalog model and IRI base in a private
 * Mint, whose hashing and resource coining come from AbstractDefaultIriMint. All four public
 * methods route through coin and pass the context, the type name and the ids as hashed parts.
 * Whether a catalog name is given is the only thing that decides the IRI shape.
 */
package org.garvora.collectors.databricks;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.garvora.AbstractDefaultIriMint;

/**
 * Object IRIs are "databricks/{kind}/{hash}" and record IRIs "cat/{catalog}/rec/{hash}", where the
 * hash covers context, kind and the ids.
 */
public class DatabricksIriMintFactory {

    public DatabricksIriMint createMint(Model catalogModel, String iriBase) {
        return new Mint(catalogModel, iriBase);
    }

    private static final class Mint extends AbstractDefaultIriMint implements DatabricksIriMint {

        Mint(Model catalogModel, String iriBase) {
            super(catalogModel, iriBase);
        }

        private Resource coin(String catalogName, DatabricksObjectType type, String... parts) {
            String hash = hashCatalogRecordParts(parts);
            // The kind segment is the lower-cased enum name, so JOB_TASK gives job_task. The type
            // name is also one of the hashed parts.
            return catalogName == null ? coinResource("databricks", type.name().toLowerCase(), hash) : coinResource("cat", catalogName, "rec", hash);
        }

        @Override
        public Resource coinDatabricksObjectUri(String context, DatabricksObjectType type, String id) {
            return coin(null, type, context, type.name(), id);
        }

        @Override
        public Resource coinDatabricksObjectRecordUri(String catalogName, String context, DatabricksObjectType type, String id) {
            return coin(catalogName, type, context, type.name(), id);
        }

        @Override
        public Resource coinDatabricksJobTaskUri(String context, DatabricksObjectType type, String jobId, String taskKey) {
            // The task key is hashed after the job id, so the two together identify the task.
            return coin(null, type, context, type.name(), jobId, taskKey);
        }

        @Override
        public Resource coinDatabricksJobTaskRecordUri(String catalogName, String context, DatabricksObjectType type, String jobId, String taskKey) {
            return coin(catalogName, type, context, type.name(), jobId, taskKey);
        }
    }
}
