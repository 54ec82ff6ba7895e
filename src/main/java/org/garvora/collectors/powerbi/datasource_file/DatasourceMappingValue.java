/*
 * Plain data holder for one datasource mapping: Lombok generates getters, setters,
 * equals/hashCode, a builder and both constructors, so SnakeYAML can fill it from a config file
 * and code can also build it directly.
 */
package org.garvora.collectors.powerbi.datasource_file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Connection details mapped to a PowerBI datasource name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DatasourceMappingValue {

  private String name;

  private String datasourceKey;

  private String host;
  private String defaultDatabaseName;

  private String databaseType;
  private String databaseUsername;
  private String databasePassword;

  private String snowflakeRole;
  private String snowflakeWarehouse;
  private String snowflakeApplication;
  private String snowflakePrivateKeyFilePassword;
  private String snowflakePrivateKeyFile;
}
