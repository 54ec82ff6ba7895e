/*
 * Maps each global secondary index status string to its resource from AWSDynamoDbKosTerms, and
 * looks up the resource for a status string reported for an index.
 */
package org.garvora.collectors.aws.dynamodb;

import java.util.Arrays;
import java.util.List;

import org.apache.jena.rdf.model.Resource;
import org.garvora.AWSDynamoDbKosTerms;

public enum DynamoDBGlobalSecondaryIndexStatus {
    CREATING("CREATING", AWSDynamoDbKosTerms.GLOBAL_SECONDARY_INDEX_STATUS_CREATING),
    UPDATING("UPDATING", AWSDynamoDbKosTerms.GLOBAL_SECONDARY_INDEX_STATUS_UPDATING),
    DELETING("DELETING", AWSDynamoDbKosTerms.GLOBAL_SECONDARY_INDEX_STATUS_DELETING),
    ACTIVE("ACTIVE", AWSDynamoDbKosTerms.GLOBAL_SECONDARY_INDEX_STATUS_ACTIVE);

    private final String indexStatus;
    private final Resource indexStatusResource;

    DynamoDBGlobalSecondaryIndexStatus(String indexStatus, Resource indexStatusResource) {
        this.indexStatus = indexStatus;
        this.indexStatusResource = indexStatusResource;
    }

    /**
     * Compares with String.equals, so matching is exact and case-sensitive: "ACTIVE" yields the
     * ACTIVE resource, while "active", an unknown value or null yields null.
     */
    public static Resource getGlobalSecondaryIndexStatusResource(String globalSecondaryIndexStatus) {
        List<Resource> resourceList = Arrays.stream(values())
                .filter(globalIndexStatus -> globalIndexStatus.getIndexStatus().equals(globalSecondaryIndexStatus))
                .map(DynamoDBGlobalSecondaryIndexStatus::getIndexStatusResource).toList();
        // The four status strings are distinct, so the list holds at most one resource.
        return resourceList.stream().findFirst().orElse(null);
    }

    public String getIndexStatus() {
        return indexStatus;
    }

    public Resource getIndexStatusResource() {
        return indexStatusResource;
    }
}
