/*
 * Jackson binding for a report's describe result, split into report metadata (identity, format and
 * type) and extended metadata holding per-column details. The nested static classes mirror the
 * JSON nesting, and each ignores properties it does not declare.
 */
package org.garvora.collectors.salesforce.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A report's describe result (analytics/reports/{id}/describe).
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesforceReport {

	/**
	 * Either part is null when the response lacks it, so callers must check before reading nested
	 * values.
	 */
	private ReportMetadata reportMetadata;

	private ReportExtendedMetadata reportExtendedMetadata;

	@Getter
	@Setter
	@ToString
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ReportMetadata {

		private String id;

		private String name;

		private String description;

		private String reportFormat;

		/**
		 * The report type arrives as a nested JSON object, hence its own class holding a single
		 * type string.
		 */
		private ReportType reportType;
	}

	@Getter
	@Setter
	@ToString
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ReportType {

		private String type;
	}

	@Getter
	@Setter
	@ToString
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ReportExtendedMetadata {

		/**
		 * Keyed by column name, e.g. ACCOUNT.NAME.
		 */
		private Map<String, DetailColumnInfo> detailColumnInfo = Collections.emptyMap();
	}

	@Getter
	@Setter
	@ToString
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class DetailColumnInfo {

		private String label;

		/**
		 * Together with fullyQualifiedName, this column-level detail lets a report column be tied
		 * back to an object field.
		 */
		private String entityColumnName;

		private String fullyQualifiedName;
	}
}
