/*
 * Declares one pair of minting methods for each of four Power BI element kinds: objects, tables,
 * columns and measures. In each pair, the plain method yields the element's own IRI. The Record
 * variant takes an extra catalog name and yields the IRI of that element's record in the catalog.
 */
package org.garvora.collectors.powerbi;

import org.apache.jena.rdf.model.Resource;
import org.garvora.collectors.powerbi.model.PowerBIObjectType;

/**
 * IRIs of Power BI objects, tables, columns and measures, and of their catalog records. Every IRI
 * depends on context, subcontext and tenant, never on the run.
 */
public interface PowerBiIriMint {

    /**
     * The type is one of the inputs the IRI is built from, so an id identifies an object only
     * together with its type.
     */
    Resource coinPowerBIObjectUri(String context, String subContext, String tenantId, String id, PowerBIObjectType type);

    Resource coinPowerBIObjectRecordUri(String catalogName, String context, String subContext, String tenantId, String id,
                                        PowerBIObjectType type);

    /**
     * A table has no id of its own; it is identified by its parent's id plus its name.
     */
    Resource coinPowerBITableUri(String context, String subContext, String tenantId, String parentId, String tableName);

    Resource coinPowerBITableRecordUri(String catalogName, String context, String subContext, String tenantId,
                                       String parentId, String tableName);

    /**
     * A column's key is its table's key, parent id and table name, extended by the column name.
     */
    Resource coinPowerBIColumnUri(String context, String subContext, String tenantId, String parentId, String tableName,
                                  String columnName);

    Resource coinPowerBIColumnRecordUri(String catalogName, String context, String subContext, String tenantId,
                                        String parentId, String tableName, String columnName);

    /**
     * Measures are keyed by the dataset id where tables and columns take a generic parent id.
     */
    Resource coinPowerBIMeasureUri(String context, String subContext, String tenantId, String datasetId, String tableName,
                                   String measureName);

    Resource coinPowerBIMeasureRecordUri(String catalogName, String context, String subContext, String tenantId,
                                         String datasetId, String tableName, String measureName);
}
