/*
 * Immutable settings for the JDBC collector, built through a Lombok SuperBuilder that also carries
 * the base collector settings. Each field is tagged with one of the option IRI constants declared
 * here, and the two password fields also carry the excluded-property annotation. Collection
 * options default to empty collections rather than null. The one piece of logic,
 * shouldHarvestDatabase, filters database names against the excluded regex set.
 */
package org.garvora.collectors.jdbc;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.slf4j.Slf4j;
import org.garvora.BaseKosCollectorConfig;
import org.garvora.annotations.CollectorConfigurationOptionIri;
import org.garvora.annotations.ExcludedCollectorConfigurationProperty;

/**
 * toBuilder lets a caller copy an existing config and change some fields. Equality and toString
 * also include the base class fields.
 */
@Slf4j
@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class JdbcConfig extends BaseKosCollectorConfig {

  /**
   * These IRIs are referenced by the field annotations below, so changing a value changes which
   * option a field is tagged with.
   */
  public static final String JDBC_COLLECTOR_DATABASE_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/DatabaseOption";
  public static final String JDBC_COLLECTOR_JDBC_PROPERTY_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/JdbcPropertyOption";
  public static final String JDBC_COLLECTOR_ALL_SCHEMAS_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/AllSchemasOption";
  public static final String JDBC_COLLECTOR_INCLUDE_INFORMATION_SCHEMA_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/IncludeInformationSchemaOption";
  public static final String JDBC_COLLECTOR_SCHEMA_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/SchemaOption";
  public static final String JDBC_COLLECTOR_SERVER_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/ServerOption";
  public static final String JDBC_COLLECTOR_PORT_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/PortOption";
  public static final String JDBC_COLLECTOR_USER_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/UserOption";
  public static final String JDBC_COLLECTOR_PASSWORD_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/PasswordOption";
  public static final String JDBC_COLLECTOR_INTERACTIVE_PASSWORD_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/InteractivePasswordOption";
  public static final String JDBC_COLLECTOR_ENVIRONMENT_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/EnvironmentOption";
  public static final String JDBC_COLLECTOR_DATABASE_ID_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/DatabaseIdOption";
  public static final String JDBC_COLLECTOR_DISABLE_LINEAGE_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/DisableLineageCollectionOption";
  public static final String JDBC_COLLECTOR_ENABLE_COLUMN_STATISTICS_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/EnableColumnStatisticsOption";
  public static final String JDBC_COLLECTOR_SAMPLE_STRING_VALUES_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/SampleStringValuesOption";
  public static final String JDBC_COLLECTOR_TARGET_SAMPLE_SIZE_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/TargetSampleSizeOption";
  public static final String JDBC_COLLECTOR_EXCLUDED_DATABASE_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/ExcludedDatabaseOption";
  public static final String JDBC_COLLECTOR_DISABLE_EXTENDED_METADATA_OPTION_IRI =
      "https://open-kos.org/schema/collectors/options/jdbc/instances/DisableExtendedMetadataCollectionOption";

  /**
   * Host and port have no builder default, so they stay null when not set.
   */
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_SERVER_OPTION_IRI)
  private final String host;
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_PORT_OPTION_IRI)
  private final Integer port;
  /**
   * Builder.Default keeps the empty list only when the builder never sets the field. Passing null
   * explicitly still stores null.
   */
  @Builder.Default
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_DATABASE_OPTION_IRI)
  private final List<String> database = Collections.emptyList();
  @Builder.Default
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_SCHEMA_OPTION_IRI)
  private final List<String> schema = Collections.emptyList();
  /**
   * Primitive booleans fall back to false when not set, so each of these flags is off unless
   * configured.
   */
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_ALL_SCHEMAS_OPTION_IRI)
  private final boolean catalogAllSchemas;
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_INCLUDE_INFORMATION_SCHEMA_OPTION_IRI)
  private final boolean includeInformationSchema;
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_DISABLE_LINEAGE_OPTION_IRI)
  private final boolean disableLineage;
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_ENABLE_COLUMN_STATISTICS_OPTION_IRI)
  private final boolean enableColumnStatistics;
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_SAMPLE_STRING_VALUES_OPTION_IRI)
  private final boolean sampleStringValues;
  /**
   * A boxed Integer, so an unset sample size is null and can be told apart from an explicit zero.
   */
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_TARGET_SAMPLE_SIZE_OPTION_IRI)
  private final Integer targetSampleSize;
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_USER_OPTION_IRI)
  private final String user;
  /**
   * Both password fields carry the exclusion annotation in addition to their option IRI.
   */
  @ExcludedCollectorConfigurationProperty
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_PASSWORD_OPTION_IRI)
  private final String password;
  @ExcludedCollectorConfigurationProperty
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_INTERACTIVE_PASSWORD_OPTION_IRI)
  private final String interactivePassword;
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_ENVIRONMENT_OPTION_IRI)
  private final String environment;
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_DATABASE_ID_OPTION_IRI)
  private final String databaseId;
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_DISABLE_EXTENDED_METADATA_OPTION_IRI)
  private final boolean disableExtendedMetadata;
  /**
   * Extra JDBC connection properties as key/value pairs, empty unless configured.
   */
  @Builder.Default
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_JDBC_PROPERTY_OPTION_IRI)
  private final Map<String, String> jdbcProperties = Collections.emptyMap();
  /**
   * With the default empty set, every database name passes shouldHarvestDatabase.
   */
  @Builder.Default
  @CollectorConfigurationOptionIri(JDBC_COLLECTOR_EXCLUDED_DATABASE_OPTION_IRI)
  private final Set<String> excludedDatabaseRegexes = Collections.emptySet();

  // A database is harvested unless its name matches one of the excluded regexes.
  @VisibleForTesting
  public boolean shouldHarvestDatabase(String databaseName) {
    // A null set harvests everything. Otherwise each regex is tested with String.matches, which
    // must match the whole name: "prod" excludes "prod" but not "prod_archive", while "prod.*"
    // excludes both. The reduce ORs every result starting from false, so an empty set gives false
    // and the negation returns true. The reduce does not stop at the first match, and an invalid
    // regex throws PatternSyntaxException. A null databaseName throws NullPointerException
    // whenever the set is non-null, even if empty, because the bound method reference checks its
    // receiver.
    return this.getExcludedDatabaseRegexes() == null
        || !this.getExcludedDatabaseRegexes().stream()
            .map(databaseName::matches)
            .reduce(false, (prior, current) -> prior || current);
  }
}
