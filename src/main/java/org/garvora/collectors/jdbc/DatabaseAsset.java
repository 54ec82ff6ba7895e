/*
 * Immutable value built through its builder, used as a database's identity when IRIs are coined.
 */
package org.garvora.collectors.jdbc;

import lombok.Builder;
import lombok.Value;

import org.apache.commons.lang3.ArrayUtils;
import org.garvora.IdentifiableAsset;

/**
 * Identifies a database for IRI coinage: context, sub-context, location (host and port) and id.
 */
@Value
@Builder
public class DatabaseAsset implements IdentifiableAsset {

    String context;
    String subContext;
    String location;
    String id;
    String name;

    /**
     * The name is left out, so an asset built without a name (a foreign key's target database)
     * coins the same IRIs as the full asset.
     */
    @Override
    public String[] makeQualifiedNameArray(String qualifier, String... names) {
        // For example, qualifier q with names orders gives [q, context, subContext, location, id,
        // orders]; null fields stay as null entries.
        return ArrayUtils.addAll(new String[]{qualifier, context, subContext, location, id}, names);
    }
}
