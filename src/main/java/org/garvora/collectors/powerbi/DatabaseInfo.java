/*
 * Groups what is known about one database referenced from Power BI: its RDF resource, its type
 * resource, the JDBC asset, the matching datasource mapping entry and a
 * PowerBiCollector.DatabaseResourceKey. Lombok @Data generates accessors, equals, hashCode and
 * toString over all five fields.
 */
package org.garvora.collectors.powerbi;

import lombok.Data;

import org.apache.jena.rdf.model.Resource;
import org.garvora.collectors.jdbc.DatabaseAsset;
import org.garvora.collectors.powerbi.datasource_file.DatasourceMappingValue;

@Data
public class DatabaseInfo {
    private Resource dbResource;
    private Resource dbTypeResource;
    private DatabaseAsset databaseAsset;
    private DatasourceMappingValue datasourceMappingValue;
    private PowerBiCollector.DatabaseResourceKey dbResourceKey;

    /**
     * All five fields are stored exactly as passed, and nothing here rejects null arguments.
     */
    public DatabaseInfo(Resource dbResource, Resource dbTypeResource, DatabaseAsset databaseAsset, DatasourceMappingValue datasourceMappingValue, PowerBiCollector.DatabaseResourceKey dbResourceKey) {
        this.dbResource = dbResource;
        this.dbTypeResource = dbTypeResource;
        this.databaseAsset = databaseAsset;
        this.datasourceMappingValue = datasourceMappingValue;
        this.dbResourceKey = dbResourceKey;
    }
}
