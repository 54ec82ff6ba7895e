/*
 * Maps one field-definition row from a JSON query response, with its owning object's details,
 * through Jackson and ignores unknown properties. The static invert method groups rows by the
 * owning object's qualified API name, so two rows for "Account" end up in one list under that key.
 */
package org.garvora.collectors.salesforce.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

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

@EqualsAndHashCode
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesforceFieldQueryMetadata {

	@JsonProperty("DurableId")
	private String durableId;

	/**
	 * The JSON DeveloperName property is bound to the name field, so the Lombok accessors are
	 * getName and setName.
	 */
	@JsonProperty("DeveloperName")
	private String name;

	@JsonProperty("QualifiedApiName")
	private String qualifiedApiName;

	@JsonProperty("Description")
	private String description;

	@JsonProperty("ComplianceGroup")
	private String complianceGroup;

	@JsonProperty("SecurityClassification")
	private String securityClassification;

	@JsonProperty("EntityDefinition")
	private SalesforceObjectQueryMetadata object;

	@JsonIgnoreProperties(ignoreUnknown = true)
	@Data
	@Getter(AccessLevel.NONE)
	public static final class SalesforceObjectQueryMetadata {

		@JsonProperty("DurableId")
		private String durableId;

		@JsonProperty("QualifiedApiName")
		private String qualifiedApiName;

		@JsonProperty("Description")
		private String description;

		public String getDurableId() {
			return durableId;
		}

		public String getQualifiedApiName() {
			return qualifiedApiName;
		}

		public String getDescription() {
			return description;
		}
	}

	/**
	 * Inverts a List<SalesforceFieldQueryMetadata> into a Map<String, List<SalesforceFieldQueryMetadata>>
	 * where the key is the field's associated Object's qualifiedApiName.
	 */
	public static Map<String, List<SalesforceFieldQueryMetadata>> invert(List<SalesforceFieldQueryMetadata> fieldQueryMetadataList) {
		// Builds a fresh HashMap and fills it through computeIfAbsent, so input order is kept
		// within each list. Every row must have a non-null getObject().
		Map<String, List<SalesforceFieldQueryMetadata>> ret = new HashMap<>();
		fieldQueryMetadataList.forEach(fqm ->
				ret.computeIfAbsent(fqm.getObject().getQualifiedApiName(),
						s -> new ArrayList<>()
				).add(fqm)
		);
		return ret;
	}
}
