/*
 * Immutable Lombok value that names a directory for IRI building.
 */
package org.garvora.collectors;

import java.util.stream.Stream;

import lombok.Builder;
import lombok.Value;
import org.garvora.IdentifiableAsset;

/**
 * A directory on a host, identified by the host (location) and its path components from the root.
 */
@Value
@Builder
public class FileContainerAsset implements IdentifiableAsset {
    String location;
    String context;
    String subContext;
    String[] orderedPathComponents;

    @Override
    public String[] makeQualifiedNameArray(String qualifier, String... names) {
        // Order is qualifier, context, subContext, location, path components, then names. For
        // example, q, c, s, h with path {a, b} and names {t} gives [q, c, s, h, a, b, t]; null
        // scalar fields stay in as null entries.
        return Stream.of(Stream.of(qualifier, context, subContext, location), Stream.of(orderedPathComponents), Stream.of(names))
                .flatMap(s -> s)
                .toArray(String[]::new);
    }
}
