/*
 * Holds the sobjects list of a JSON response, which is deserialized by Jackson while unknown
 * properties are ignored.
 */
package org.garvora.collectors.salesforce.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesforceObjectResponse {

	/**
	 * Starts as an empty list, so the getter returns an empty list rather than null when the JSON
	 * omits sobjects.
	 */
	@Getter
	@Setter
	private List<SalesforceObjectMetadata> sobjects = Collections.emptyList();

}
