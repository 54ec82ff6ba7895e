/*
 * Links each DynamoDB stream view type string to a resource from AWSDynamoDbKosTerms and resolves
 * a view type string to that resource.
 */
package org.garvora.collectors.aws.dynamodb;

import java.util.Arrays;
import java.util.List;

import org.apache.jena.rdf.model.Resource;
import org.garvora.AWSDynamoDbKosTerms;

public enum DynamoDBStreamViewType {
    KEYS_ONLY("KEYS_ONLY", AWSDynamoDbKosTerms.STREAM_VIEW_TYPE_KEYS_ONLY),
    NEW_IMAGE("NEW_IMAGE", AWSDynamoDbKosTerms.STREAM_VIEW_TYPE_NEW_IMAGE),
    OLD_IMAGE("OLD_IMAGE", AWSDynamoDbKosTerms.STREAM_VIEW_TYPE_OLD_IMAGE),
    /**
     * The string NEW_AND_OLD_IMAGES resolves to the STREAM_VIEW_TYPE_NEW_AND_OLD_IMAGE term.
     */
    NEW_AND_OLD_IMAGES("NEW_AND_OLD_IMAGES", AWSDynamoDbKosTerms.STREAM_VIEW_TYPE_NEW_AND_OLD_IMAGE);

    private final String streamViewType;
    private final Resource streamViewTypeResource;

    DynamoDBStreamViewType(String streamViewType, Resource streamViewTypeResource) {
        this.streamViewType = streamViewType;
        this.streamViewTypeResource = streamViewTypeResource;
    }

    /**
     * Exact, case-sensitive match on the string: "KEYS_ONLY" gives STREAM_VIEW_TYPE_KEYS_ONLY,
     * while "keys_only" or null gives null.
     */
    public static Resource getStreamViewTypeResource(String dynamodbStreamViewType) {
        List<Resource> resourceList = Arrays.stream(values())
                .filter(streamViewType -> streamViewType.getStreamViewType().equals(dynamodbStreamViewType))
                .map(DynamoDBStreamViewType::getStreamViewTypeResource).toList();
        // The strings are unique across constants, so at most one resource is found.
        return resourceList.stream().findFirst().orElse(null);
    }

    public String getStreamViewType() {
        return streamViewType;
    }

    public Resource getStreamViewTypeResource() {
        return streamViewTypeResource;
    }
}
