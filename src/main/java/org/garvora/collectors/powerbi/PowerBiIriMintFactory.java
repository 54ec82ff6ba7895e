/*
 * Supplies the Power BI IRI mint over a catalog model and an IRI base. Each entity method
 * delegates to its Record twin with a null catalog name. Every Record method then funnels into
 * coin, which hashes context, subcontext, tenant, a kind tag and the element's names. Coin then
 * picks the entity or the record path layout depending on whether a catalog name was given.
 */
package org.garvora.collectors.powerbi;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.garvora.AbstractDefaultIriMint;
import org.garvora.collectors.powerbi.model.PowerBIObjectType;

/**
 * Entity IRIs are "powerbi/{kind}/{hash}" and record IRIs "cat/{catalog}/rec/{hash}", where the
 * hash covers context, subcontext, tenant, kind and the names; null parts are allowed.
 */
public class PowerBiIriMintFactory {

    /**
     * Each call builds a new Mint, and the model and base go straight to AbstractDefaultIriMint.
     */
    public PowerBiIriMint createMint(Model catalogModel, String iriBase) {
        return new Mint(catalogModel, iriBase);
    }

    private static final class Mint extends AbstractDefaultIriMint implements PowerBiIriMint {

        Mint(Model catalogModel, String iriBase) {
            super(catalogModel, iriBase);
        }

        /**
         * The hash is computed the same way in both branches, so an element's entity IRI and its
         * record IRI share the trailing hash. A null catalogName selects powerbi/{kind}/{hash},
         * while any other value selects cat/{catalog}/rec/{hash}, leaving the kind out of the
         * path.
         */
        private Resource coin(String catalogName, String kind, String... parts) {
            String hash = hashCatalogRecordParts(parts);
            return catalogName == null ? coinResource("powerbi", kind, hash) : coinResource("cat", catalogName, "rec", hash);
        }

        @Override
        public Resource coinPowerBIObjectUri(String context, String subContext, String tenantId, String id, PowerBIObjectType type) {
            return coinPowerBIObjectRecordUri(null, context, subContext, tenantId, id, type);
        }

        @Override
        public Resource coinPowerBIObjectRecordUri(String catalogName, String context, String subContext, String tenantId,
                                                   String id, PowerBIObjectType type) {
            // The kind is the lower-cased enum constant name and is used both as the path segment
            // and as a hashed part. Renaming a constant therefore changes every IRI of that type.
            String kind = type.name().toLowerCase();
            return coin(catalogName, kind, context, subContext, tenantId, kind, id);
        }

        @Override
        public Resource coinPowerBITableUri(String context, String subContext, String tenantId, String parentId, String tableName) {
            return coinPowerBITableRecordUri(null, context, subContext, tenantId, parentId, tableName);
        }

        @Override
        public Resource coinPowerBITableRecordUri(String catalogName, String context, String subContext, String tenantId,
                                                  String parentId, String tableName) {
            // The literal tbl is both the path kind and a hashed part. This keeps a table's hash
            // apart from that of an object or column built from the same context, tenant and
            // strings.
            return coin(catalogName, "tbl", context, subContext, tenantId, "tbl", parentId, tableName);
        }

        @Override
        public Resource coinPowerBIColumnUri(String context, String subContext, String tenantId, String parentId,
                                             String tableName, String columnName) {
            return coinPowerBIColumnRecordUri(null, context, subContext, tenantId, parentId, tableName, columnName);
        }

        @Override
        public Resource coinPowerBIColumnRecordUri(String catalogName, String context, String subContext, String tenantId,
                                                   String parentId, String tableName, String columnName) {
            // The column name and the col tag make the hashed parts differ from those of the
            // column's table.
            return coin(catalogName, "col", context, subContext, tenantId, "col", parentId, tableName, columnName);
        }

        @Override
        public Resource coinPowerBIMeasureUri(String context, String subContext, String tenantId, String datasetId,
                                              String tableName, String measureName) {
            return coinPowerBIMeasureRecordUri(null, context, subContext, tenantId, datasetId, tableName, measureName);
        }

        @Override
        public Resource coinPowerBIMeasureRecordUri(String catalogName, String context, String subContext, String tenantId,
                                                    String datasetId, String tableName, String measureName) {
            // With the msr tag, a measure and a column sharing the same table and name hash
            // different parts.
            return coin(catalogName, "msr", context, subContext, tenantId, "msr", datasetId, tableName, measureName);
        }
    }
}
