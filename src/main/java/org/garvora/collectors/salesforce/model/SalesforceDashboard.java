/*
 * Jackson binding that keeps a dashboard's identifying fields from its describe response and skips
 * every other property; a missing field stays null.
 */
package org.garvora.collectors.salesforce.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A dashboard's describe result (analytics/dashboards/{id}/describe).
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesforceDashboard {

	private String id;

	private String name;

	private String description;

	private String dashboardType;
}
