package org.garvora.collectors.montecarlo.graphql;

/**
 * The connection types of a warehouse.
 */
public enum WarehouseModelConnectionType {
    /**
     * Declaration order fixes each ordinal(); new types belong after PINECONE.
     */
    BIGQUERY,
    REDSHIFT,
    SNOWFLAKE,
    TRANSACTIONAL_DB,
    DATA_LAKE,
    S3_METADATA_EVENTS,
    ETL,
    PINECONE
}
