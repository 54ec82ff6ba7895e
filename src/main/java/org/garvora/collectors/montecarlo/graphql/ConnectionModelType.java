/*
 * Lists the connection kinds the collector recognizes, plus UNKNOWN, and supplies the Jackson
 * deserializer that Connection uses for its type field, so an unrecognized value never aborts
 * parsing.
 */
package org.garvora.collectors.montecarlo.graphql;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public enum ConnectionModelType {
    BIGQUERY,
    REDSHIFT,
    PRESTO,
    SNOWFLAKE,
    S3,
    HIVE,
    HIVE_MYSQL,
    HIVE_S3,
    PRESTO_S3,
    LOOKER,
    LOOKER_GIT,
    LOOKER_GIT_SSH,
    LOOKER_GIT_CLONE,
    GLUE,
    ATHENA,
    SPARK,
    S3_METADATA_EVENTS,
    S3_QL_EVENTS,
    DBT_CLOUD,
    DBT_CLOUD_V2,
    DBT_CLOUD_WEBHOOK,
    DBT_CORE,
    DATABRICKS_METASTORE,
    DATABRICKS_DELTA,
    DATABRICKS_SQL_WAREHOUSE,
    DATABRICKS_METASTORE_SQL_WAREHOUSE,
    TABLEAU,
    POWER_BI,
    FIVETRAN,
    TRANSACTIONAL_DB,
    AIRFLOW,
    PINECONE,
    CONFLUENT_KAFKA,
    CONFLUENT_KAFKA_CONNECT,
    MSK_KAFKA,
    MSK_KAFKA_CONNECT,
    SELF_HOSTED_KAFKA,
    SELF_HOSTED_KAFKA_CONNECT,
    UNKNOWN;

    /**
     * Package-private, so it can only be referenced from this package, as Connection's annotation
     * does.
     */
    static class ConnectionModelTypeDeserializer extends JsonDeserializer<ConnectionModelType> {
        @Override
        public ConnectionModelType deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Upper-casing makes the lookup case-insensitive: "transactional_db" becomes
            // TRANSACTIONAL_DB and resolves through valueOf.
            final String value = p.getText().toUpperCase();
            try {
                return ConnectionModelType.valueOf(value);
            } catch (IllegalArgumentException e) {
                return ConnectionModelType.UNKNOWN;
            }
        }
    }
}
