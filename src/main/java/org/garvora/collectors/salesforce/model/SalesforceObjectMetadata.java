/*
 * Jackson binding for an object's describe result: the object carries a list of field
 * descriptions, and each field may carry picklist values and the names of the objects it
 * references. Every nested class ignores unknown properties, so only the declared keys are read.
 */
package org.garvora.collectors.salesforce.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An object's describe result (sobjects/{name}/describe).
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesforceObjectMetadata {

	private String label;

	private boolean mergeable;

	private boolean queryable;

	/**
	 * An absent fields property leaves this empty, not null.
	 */
	private List<SalesforceFieldMetadata> fields = Collections.emptyList();

	@Getter
	@Setter
	@ToString
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SalesforceFieldMetadata {

		private String name;

		private String label;

		private String type;

		/**
		 * A boolean, a string or null, depending on the field type.
		 */
		private Object defaultValue;

		/**
		 * Boxed so that a missing length stays null instead of becoming 0.
		 */
		private Integer length;

		private boolean calculated;

		private String calculatedFormula;

		private boolean nillable;

		private boolean unique;

		private boolean caseSensitive;

		private boolean sortable;

		private boolean custom;

		/**
		 * No default here, so a field without picklist values has null rather than an empty list.
		 */
		private List<SalesforcePicklistValue> picklistValues;

		/**
		 * The JSON key referenceTo is read into this field; when the key is absent the list stays
		 * empty.
		 */
		@JsonProperty("referenceTo")
		private List<String> referencedObjectNames = Collections.emptyList();
	}

	@Getter
	@Setter
	@ToString
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SalesforcePicklistValue {

		private boolean active;

		private String value;

		private String label;
	}
}
