/*
 * Associates the two DynamoDB table class strings with their resources from AWSDynamoDbKosTerms
 * and resolves a table class string to its resource.
 */
package org.garvora.collectors.aws.dynamodb;

import java.util.Arrays;
import java.util.List;

import org.apache.jena.rdf.model.Resource;
import org.garvora.AWSDynamoDbKosTerms;

public enum DynamoDBTableClass {
    STANDARD("STANDARD", AWSDynamoDbKosTerms.TABLE_CLASS_STANDARD),
    STANDARD_INFREQUENT_ACCESS("STANDARD_INFREQUENT_ACCESS", AWSDynamoDbKosTerms.TABLE_CLASS_STANDARD_INFREQUENT_ACCESS);

    /**
     * Text matched by the lookup; it equals the constant's name.
     */
    private final String tableClass;
    private final Resource tableClassResource;

    DynamoDBTableClass(String tableClass, Resource tableClassResource) {
        this.tableClass = tableClass;
        this.tableClassResource = tableClassResource;
    }

    /**
     * Returns null rather than throwing when no constant's string equals the argument, including
     * for null; "STANDARD" gives TABLE_CLASS_STANDARD.
     */
    public static Resource getTableClassResource(String dynamodbTableClass) {
        List<Resource> resourceList = Arrays.stream(values())
                .filter(tableClass -> tableClass.getTableClass().equals(dynamodbTableClass))
                .map(DynamoDBTableClass::getTableClassResource).toList();
        return resourceList.stream().findFirst().orElse(null);
    }

    public String getTableClass() {
        return tableClass;
    }

    public Resource getTableClassResource() {
        return tableClassResource;
    }
}
