/*
 * Loads a list of datasource mappings from YAML, given as a file or a string, into an instance of
 * this class. On request it then rewrites each mapping's string fields through
 * EnvironmentVariableUtil. Both loaders share one Yaml parser rooted at this class. The rewrite
 * changes the loaded objects themselves, so it must run after loading, and its effect is also
 * visible through the plain getter.
 */
package org.garvora.collectors.powerbi.datasource_file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.garvora.util.EnvironmentVariableUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.constructor.ConstructorException;

/**
 * Holds PowerBI datasource name mappings to the connection details of their databases, loaded from YAML.
 */
@Data
public final class DatasourceNameMappingConfigFile {

  private static final Logger log = LoggerFactory.getLogger(DatasourceNameMappingConfigFile.class);

  /**
   * Rooted at this class, so the document's top-level keys map onto this class's properties, such
   * as datasources, through the setters Lombok generates.
   */
  private static final Yaml YAML = new Yaml(new Constructor(DatasourceNameMappingConfigFile.class, new LoaderOptions()));

  /**
   * Stays null when the YAML has no datasources key; the replacement method below handles that by
   * returning null.
   */
  private List<DatasourceMappingValue> datasources;

  /**
   * Throws FileNotFoundException before any parsing when the file can't be opened, and
   * ConstructorException when the YAML doesn't fit this class's shape.
   */
  public static DatasourceNameMappingConfigFile fromYamlFile(File file) throws FileNotFoundException, ConstructorException {
    return YAML.load(new FileInputStream(file));
  }

  /**
   * Same parser as fromYamlFile, for YAML already held in memory.
   */
  public static DatasourceNameMappingConfigFile fromYamlString(String yaml) {
    return YAML.load(yaml);
  }

  /**
   * Replaces environment variables or system properties in every non-empty field of each datasource, in place.
   */
  public List<DatasourceMappingValue> getDatasourcesWithEnvironmentVariablesReplaced() {
    // A null list skips the loop and is returned as null.
    if (datasources != null) {
      datasources.forEach(datasource -> {
        // isEmpty is true for both null and "", so fields absent from the YAML are left untouched
        // rather than passed to the replacer.
        if (!StringUtils.isEmpty(datasource.getName())) {
          datasource.setName(EnvironmentVariableUtil.replaceEnvironmentVariablesOrSystemProperties(datasource.getName()));
        }

        if (!StringUtils.isEmpty(datasource.getDatasourceKey())) {
          datasource.setDatasourceKey(EnvironmentVariableUtil.replaceEnvironmentVariablesOrSystemProperties(datasource.getDatasourceKey()));
        }
        if (!StringUtils.isEmpty(datasource.getDatabaseType())) {
          datasource.setDatabaseType(EnvironmentVariableUtil.replaceEnvironmentVariablesOrSystemProperties(datasource.getDatabaseType()));
        }

        if (!StringUtils.isEmpty(datasource.getHost())) {
          datasource.setHost(EnvironmentVariableUtil.replaceEnvironmentVariablesOrSystemProperties(datasource.getHost()));
        }
        if (!StringUtils.isEmpty(datasource.getDefaultDatabaseName())) {
          datasource.setDefaultDatabaseName(EnvironmentVariableUtil.replaceEnvironmentVariablesOrSystemProperties(datasource.getDefaultDatabaseName()));
        }
        if (!StringUtils.isEmpty(datasource.getDatabaseUsername())) {
          datasource.setDatabaseUsername(EnvironmentVariableUtil.replaceEnvironmentVariablesOrSystemProperties(datasource.getDatabaseUsername()));
        }
        if (!StringUtils.isEmpty(datasource.getDatabasePassword())) {
          datasource.setDatabasePassword(EnvironmentVariableUtil.replaceEnvironmentVariablesOrSystemProperties(datasource.getDatabasePassword()));
        }

        if (!StringUtils.isEmpty(datasource.getSnowflakeRole())) {
          datasource.setSnowflakeRole(EnvironmentVariableUtil.replaceEnvironmentVariablesOrSystemProperties(datasource.getSnowflakeRole()));
        }
        if (!StringUtils.isEmpty(datasource.getSnowflakeApplication())) {
          datasource.setSnowflakeApplication(EnvironmentVariableUtil.replaceEnvironmentVariablesOrSystemProperties(datasource.getSnowflakeApplication()));
        }
        if (!StringUtils.isEmpty(datasource.getSnowflakePrivateKeyFile())) {
          datasource.setSnowflakePrivateKeyFile(EnvironmentVariableUtil.replaceEnvironmentVariablesOrSystemProperties(datasource.getSnowflakePrivateKeyFile()));
        }
        if (!StringUtils.isEmpty(datasource.getSnowflakePrivateKeyFilePassword())) {
          datasource.setSnowflakePrivateKeyFilePassword(EnvironmentVariableUtil.replaceEnvironmentVariablesOrSystemProperties(datasource.getSnowflakePrivateKeyFilePassword()));
        }
        // Last of twelve checks that together cover each field of DatasourceMappingValue, so a
        // field added there needs its own block here.
        if (!StringUtils.isEmpty(datasource.getSnowflakeWarehouse())) {
          datasource.setSnowflakeWarehouse(EnvironmentVariableUtil.replaceEnvironmentVariablesOrSystemProperties(datasource.getSnowflakeWarehouse()));
        }
      });
    }
    // Returns the list that datasources holds, not a copy, so a second call feeds already replaced
    // values through the replacer again.
    return datasources;
  }
}
