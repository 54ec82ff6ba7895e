/*
 * Base holder for paged query-response data: the counts size and totalSize plus the queryLocator
 * and nextRecordsUrl strings, each exposed through Lombok-generated accessors.
 */
package org.garvora.collectors.salesforce.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@NoArgsConstructor
abstract class AbstractQueryResponse {

	@Getter
	@Setter
	private int size;

	@Getter
	@Setter
	private int totalSize;

	@Getter
	@Setter
	private String queryLocator;

	@Getter
	@Setter
	private String nextRecordsUrl;
}
