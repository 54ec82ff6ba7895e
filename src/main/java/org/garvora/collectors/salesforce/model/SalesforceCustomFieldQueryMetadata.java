/*
 * Maps one custom-field row of a JSON query response, together with its owning object, through
 * Jackson. Unknown JSON properties are ignored. Dates and editor names are kept in their raw JSON
 * form and are only parsed or unwrapped when their getters are called. The static invert method
 * groups a list of these rows by the owning object's qualified API name.
 */
package org.garvora.collectors.salesforce.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@EqualsAndHashCode
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@Slf4j
public class SalesforceCustomFieldQueryMetadata {

	/**
	 * Stored as the raw string; the hand-written getter below parses it on each call, so a
	 * malformed value never fails deserialization.
	 */
	@Getter(AccessLevel.NONE)
	@JsonProperty("LastModifiedDate")
	private String lastModifiedDate;

	@JsonProperty("DeveloperName")
	private String developerName;

	/**
	 * The Lombok getter is suppressed so that callers receive only the editor's name string, not
	 * the nested wrapper.
	 */
	@Getter(AccessLevel.NONE)
	@JsonProperty("LastModifiedBy")
	private LastModifiedBy lastModifiedBy;

	@JsonProperty("InlineHelpText")
	private String inlineHelpText;

	@JsonProperty("EntityDefinition")
	private SalesforceCustomObjectQueryMetadata object;

	public ZonedDateTime getLastModifiedDate() {
		return parseDate(lastModifiedDate);
	}

	/**
	 * Shared by the outer class and the nested object class. A null input, or text that does not
	 * match the pattern, yields null, and a mismatch also logs a warning.
	 */
	private static ZonedDateTime parseDate(String date) {
		ZonedDateTime ret = null;
		if (date != null) {
			try {
				// The Z letter expects an offset written without a colon, such as +0000; an offset
				// like +00:00 fails to parse and leads to the warning path.
				ret = ZonedDateTime.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
			} catch (DateTimeParseException e) {
				log.warn("Unparseable date encountered in parsing custom field query response json: " + date);
			}
		}
		return ret;
	}

	/**
	 * Returns null when the JSON carried no LastModifiedBy object.
	 */
	public String getLastModifiedBy() {
		return lastModifiedBy == null ? null : lastModifiedBy.name;
	}

	/**
	 * Appends the custom suffix to the developer name, so "Region" becomes "Region__c"; a null
	 * developer name gives "null__c".
	 */
	public String constructQualifiedApiName() {
		return developerName + "__c";
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	private static final class LastModifiedBy {

		@JsonProperty("Name")
		private String name;

	}


	/**
	 * Class-level getters are suppressed, so only the accessors written below are public; the date
	 * and editor-name accessors convert their values the same way the outer class does.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	@Data
	@Getter(AccessLevel.NONE)
	public static final class SalesforceCustomObjectQueryMetadata {

		@JsonProperty("LastModifiedDate")
		private String lastModifiedDate;

		@JsonProperty("QualifiedApiName")
		private String qualifiedApiName;

		@JsonProperty("LastModifiedBy")
		private LastModifiedBy lastModifiedBy;

		public String getLastModifiedBy() {
			return lastModifiedBy == null ? null : lastModifiedBy.name;
		}

		/**
		 * "Invoice__c" counts as custom, while "Account" or a null name does not.
		 */
		public boolean isCustomObject() {
			return qualifiedApiName != null && qualifiedApiName.endsWith("__c");
		}

		public ZonedDateTime getLastModifiedDate() {
			return parseDate(lastModifiedDate);
		}

		public String getQualifiedApiName() {
			return qualifiedApiName;
		}
	}

	/**
	 * Inverts a List<SalesforceCustomFieldQueryMetadata> into a Map<String, List<SalesforceCustomFieldQueryMetadata>>
	 * where the key is the custom field's associated Object's qualifiedApiName.
	 */
	public static Map<String, List<SalesforceCustomFieldQueryMetadata>> invert(List<SalesforceCustomFieldQueryMetadata> customFieldQueryMetadataList) {
		// The first row seen for each object name creates that name's list, and later rows are
		// appended in input order. Each element's getObject() must be non-null.
		Map<String, List<SalesforceCustomFieldQueryMetadata>> ret = new HashMap<>();
		customFieldQueryMetadataList.forEach(cfqm ->
				ret.computeIfAbsent(cfqm.getObject().getQualifiedApiName(),
						s -> new ArrayList<>()
				).add(cfqm)
		);
		return ret;
	}

}
