/*
 * Dataset item; the only thing it adds to the common fields is the check below.
 */
package org.garvora.collectors.ssrs.model;

public class Dataset extends SSRSCommonResource {

    /**
     * Datasets defined inside a report get the id "reportId::DataSet::path/name" from the
     * collector; the ids of the API's own items never hold that marker.
     */
    public boolean isIntegratedDataset() {
        return getId() != null && getId().contains("::DataSet::");
    }
}
