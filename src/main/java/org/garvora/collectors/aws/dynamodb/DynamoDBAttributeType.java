/*
 * Maps DynamoDB attribute type codes to RDF vocabulary resources, so a scalar type code read from
 * a table description can be expressed as a Jena resource. The static lookup scans all constants
 * and returns the resource of the one whose code matches.
 */
package org.garvora.collectors.aws.dynamodb;

import java.util.Arrays;
import java.util.List;

import org.apache.jena.rdf.model.Resource;
import org.garvora.AWSDynamoDbKosTerms;

public enum DynamoDBAttributeType {

    STRING("S", AWSDynamoDbKosTerms.ATTRIBUTE_TYPE_STRING),
    NUMBER("N", AWSDynamoDbKosTerms.ATTRIBUTE_TYPE_NUMBER),
    BINARY("B", AWSDynamoDbKosTerms.ATTRIBUTE_TYPE_BINARY);

    private final String attributeType;
    private final Resource attributeTypeResource;

    DynamoDBAttributeType(String attributeType,
                          Resource attributeTypeResource) {
        this.attributeType = attributeType;
        this.attributeTypeResource = attributeTypeResource;
    }

    /**
     * Matching uses exact, case-sensitive String.equals, so "N" yields NUMBER's resource while "n"
     * or a null argument matches nothing.
     */
    public static Resource getAttributeTypeResource(String dynamodbAttributeType) {
        List<Resource> resourceList = Arrays.stream(DynamoDBAttributeType.values())
                .filter(attributeType -> attributeType.getAttributeType().equals(dynamodbAttributeType))
                .map(DynamoDBAttributeType::getAttributeTypeResource).toList();
        // Codes are distinct, so at most one element exists; an unknown code returns null rather
        // than throwing.
        return resourceList.stream().findFirst().orElse(null);
    }

    public String getAttributeType() {
        return attributeType;
    }

    public Resource getAttributeTypeResource() {
        return attributeTypeResource;
    }
}
