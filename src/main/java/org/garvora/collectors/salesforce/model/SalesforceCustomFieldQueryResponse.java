/*
 * Jackson binding for a query response whose records are custom field metadata; JSON properties it
 * does not declare are skipped.
 */
package org.garvora.collectors.salesforce.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesforceCustomFieldQueryResponse extends AbstractQueryResponse {

	/**
	 * When the response has no records property the list stays empty instead of null.
	 */
	private List<SalesforceCustomFieldQueryMetadata> records = Collections.emptyList();
}
