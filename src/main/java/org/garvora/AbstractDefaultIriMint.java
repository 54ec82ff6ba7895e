package org.garvora;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.garvora.util.KosCollectorUtil;

/**
 * Base of the mints: IRIs are the IRI base followed by path segments, the last one usually a hash
 * of the asset's qualified name parts.
 */
public abstract class AbstractDefaultIriMint {

    private final Model catalogModel;
    private final String iriBase;

    protected AbstractDefaultIriMint(Model catalogModel, String iriBase) {
        this.catalogModel = catalogModel;
        this.iriBase = iriBase;
    }

    /**
     * Example: segments "cat", "my catalog", "rec", "ab12" give {iriBase}cat/my%20catalog/rec/ab12.
     * A null segment is left empty.
     */
    protected Resource coinResource(String... segments) {
        return catalogModel.createResource(iriBase + Arrays.stream(segments)
                .map(segment -> KosCollectorUtil.getUrlEncodedString(Objects.toString(segment, "")))
                .collect(Collectors.joining("/")));
    }

    /**
     * SHA-256 (hex) of the parts joined by a unit separator; a null part hashes as a NUL
     * character, so it differs from an empty part.
     */
    protected String hashCatalogRecordParts(String[] parts) {
        String joined = Arrays.stream(parts).map(part -> Objects.toString(part, "\u0000"))
                .collect(Collectors.joining("\u001f"));
        return Hashing.sha256().hashString(joined, StandardCharsets.UTF_8).toString();
    }
}
