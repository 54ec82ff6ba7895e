/*
 * Data source item with its connection details added to the common fields. The boolean fields use
 * JsonProperty because their JSON names begin with Is and the field names do not.
 */
package org.garvora.collectors.ssrs.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DataSource extends SSRSCommonResource {
    private String dataSourceType;
    @JsonProperty("IsEnabled")
    private boolean enabled;
    private String connectionString;
    @JsonProperty("IsConnectionStringOverridden")
    private boolean connectionStringOverridden;
    private String credentialRetrieval;
    @JsonProperty("IsReference")
    private boolean reference;

    /**
     * Data sources embedded in a report get the id "reportId::DataSource::path/name" from the
     * collector; the ids of the API's own items never hold that marker.
     */
    public boolean isIntegratedDataSource() {
        // A null id gives false. The test is a plain substring match, so the marker counts
        // wherever it appears in the id.
        return getId() != null && getId().contains("::DataSource::");
    }
}
