/*
 * Supplies the hash-based IRI coining that the vocabulary generators share.
 */
package org.garvora;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import com.google.common.hash.Hashing;

/**
 * Base of the generated StatefulGenerator classes.
 */
public abstract class KosOntologyGeneratorBase {

    /**
     * Gives iriBase/typeKey/sha256(parts): the same parts always give the same IRI. A null part
     * is hashed as the text "null".
     */
    protected String coinIriFromHash(String iriBase, String typeKey, String... parts) {
        // Parts are joined with "/" before hashing; for example, ("ctx", "42") hashes the UTF-8
        // text "ctx/42".
        String joined = Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining("/"));
        // A slash is added only if iriBase lacks one, so a base with or without a trailing slash
        // gives the same IRI. The hash is printed as 64 lowercase hex digits.
        return iriBase + (iriBase.endsWith("/") ? "" : "/") + typeKey + "/"
                + Hashing.sha256().hashString(joined, StandardCharsets.UTF_8);
    }
}
