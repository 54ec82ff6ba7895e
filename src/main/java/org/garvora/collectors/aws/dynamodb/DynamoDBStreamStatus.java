/*
 * Pairs each DynamoDB stream status string with its resource from AWSDynamoDbKosTerms, so that a
 * reported status can be turned into a resource.
 */
package org.garvora.collectors.aws.dynamodb;

import java.util.Arrays;
import java.util.List;

import org.apache.jena.rdf.model.Resource;
import org.garvora.AWSDynamoDbKosTerms;

public enum DynamoDBStreamStatus {
    ENABLING("ENABLING", AWSDynamoDbKosTerms.STREAM_STATUS_ENABLING),
    ENABLED("ENABLED", AWSDynamoDbKosTerms.STREAM_STATUS_ENABLED),
    DISABLING("DISABLING", AWSDynamoDbKosTerms.STREAM_STATUS_DISABLING),
    DISABLED("DISABLED", AWSDynamoDbKosTerms.STREAM_STATUS_DISABLED);

    /**
     * Raw status text compared by the lookup; for every constant it equals the constant's own
     * name.
     */
    private final String streamStatus;
    private final Resource streamStatusResource;

    DynamoDBStreamStatus(String streamStatus, Resource streamStatusResource) {
        this.streamStatus = streamStatus;
        this.streamStatusResource = streamStatusResource;
    }

    /**
     * Scans all four constants for one whose string equals the argument exactly. "ENABLED" returns
     * STREAM_STATUS_ENABLED, and any unmatched or null argument returns null instead of throwing.
     */
    public static Resource getStreamStatusResource(final String dynamodbStreamStatus) {
        List<Resource> resourceList = Arrays.stream(values())
                .filter(streamStatus -> streamStatus.getStreamStatus().equals(dynamodbStreamStatus))
                .map(DynamoDBStreamStatus::getStreamStatusResource).toList();
        return resourceList.stream().findFirst().orElse(null);
    }

    public String getStreamStatus() {
        return streamStatus;
    }

    public Resource getStreamStatusResource() {
        return streamStatusResource;
    }
}
