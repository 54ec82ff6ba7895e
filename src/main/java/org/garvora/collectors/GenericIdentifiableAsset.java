/*
 * Immutable Lombok value for sources without a path, such as the region that DynamoDBCollector
 * passes to the mint.
 */
package org.garvora.collectors;

import java.util.stream.Stream;

import lombok.Builder;
import lombok.Value;
import org.garvora.IdentifiableAsset;

/**
 * A source of no known kind, identified by its parent identifier (such as a data source key).
 */
@Value
@Builder
public class GenericIdentifiableAsset implements IdentifiableAsset {
    String context;
    String subContext;
    String parentIdentifier;

    @Override
    public String[] makeQualifiedNameArray(String qualifier, String... names) {
        // Order is qualifier, context, subContext, parentIdentifier, then names; for example, q,
        // c, s, eu-west-1 and t give five entries.
        return Stream.concat(Stream.of(qualifier, context, subContext, parentIdentifier), Stream.of(names))
                .toArray(String[]::new);
    }
}
