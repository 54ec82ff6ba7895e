/*
 * Maps each of the seven DynamoDB table status strings to a resource from AWSDynamoDbKosTerms and
 * resolves a reported status string to its resource.
 */
package org.garvora.collectors.aws.dynamodb;

import java.util.Arrays;
import java.util.List;

import org.apache.jena.rdf.model.Resource;
import org.garvora.AWSDynamoDbKosTerms;

public enum DynamoDBTableStatus {
    CREATING("CREATING", AWSDynamoDbKosTerms.TABLE_STATUS_CREATING),
    UPDATING("UPDATING", AWSDynamoDbKosTerms.TABLE_STATUS_UPDATING),
    DELETING("DELETING", AWSDynamoDbKosTerms.TABLE_STATUS_DELETING),
    ACTIVE("ACTIVE", AWSDynamoDbKosTerms.TABLE_STATUS_ACTIVE),
    ARCHIVING("ARCHIVING", AWSDynamoDbKosTerms.TABLE_STATUS_ARCHIVING),
    ARCHIVED("ARCHIVED", AWSDynamoDbKosTerms.TABLE_STATUS_ARCHIVED),
    INACCESSIBLE_ENCRYPTION_CREDENTIALS("INACCESSIBLE_ENCRYPTION_CREDENTIALS", AWSDynamoDbKosTerms.TABLE_STATUS_INACCESSIBLE_ENCRYPTION_CREDENTIALS);

    /**
     * Identical to each constant's name, which the lookup compares against the input.
     */
    private final String tableStatus;
    private final Resource tableStatusResource;

    DynamoDBTableStatus(String tableStatus, Resource tableStatusResource) {
        this.tableStatus = tableStatus;
        this.tableStatusResource = tableStatusResource;
    }

    /**
     * Filters all constants by exact String.equals on the status text, so "ARCHIVED" yields
     * TABLE_STATUS_ARCHIVED, while "Archived", an unknown status or null yields null.
     */
    public static Resource getTableStatusResource(String dynamodbTableStatus) {
        List<Resource> resourceList = Arrays.stream(values())
                .filter(tableStatus -> tableStatus.getTableStatus().equals(dynamodbTableStatus))
                .map(DynamoDBTableStatus::getTableStatusResource).toList();
        // Each status string appears once, so findFirst picks the only match when there is one.
        return resourceList.stream().findFirst().orElse(null);
    }

    public String getTableStatus() {
        return tableStatus;
    }

    public Resource getTableStatusResource() {
        return tableStatusResource;
    }
}
