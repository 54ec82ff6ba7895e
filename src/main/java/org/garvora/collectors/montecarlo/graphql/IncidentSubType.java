/*
 * Fixed set of incident subtype constants spelled in lower snake case. name() and valueOf() use
 * exactly these spellings, so renaming a constant changes the text it matches.
 */
package org.garvora.collectors.montecarlo.graphql;

public enum IncidentSubType {
  freshness_anomaly,
  volume_anomaly,
  dimension_anomaly,
  field_metrics_anomaly,
  unchanged_size,
  abnormal_size_change,
  data_added,
  data_removed,
  fields_added,
  fields_removed,
  fields_changed,
  dbt_model_error,
  dbt_test_failure,
  dbt_test_warning,
  freshness_sli_rule_breach,
  volume_sli_rule_breach,
  sql_rule_breach,
  field_quality_rule_breach,
  json_fields_added,
  json_fields_removed,
  airflow_dag_failure,
  comparison_rule_breach;
}
