/*
 * Mutable holder pairing a DatabaseAsset with a Jena Resource, bound to one collector fixed at
 * construction.
 */
package world.data.catalog.collector.tableau;

import org.apache.jena.rdf.model.Resource;

import world.data.catalog.model.DatabaseAsset;

class DatabaseAssetResourcePair
{
    /**
     * Both this and dbResource stay null until a caller assigns them after construction.
     */
    DatabaseAsset databaseAsset;
    Resource dbResource;
    final TableauCatalogCollector collector;

    DatabaseAssetResourcePair(final TableauCatalogCollector collector)
    {
        this.collector = collector;
    }
}
