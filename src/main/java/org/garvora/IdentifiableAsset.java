/*
 * Exposes an asset's context, sub-context and the name array that mints hash into IRIs.
 */
package org.garvora;

/**
 * An asset whose IRIs are coined from a hash of its qualified name parts.
 */
public interface IdentifiableAsset {

    String getContext();

    String getSubContext();

    /**
     * The qualifier, the asset's identifying parts, then the given names, in that order.
     */
    String[] makeQualifiedNameArray(String qualifier, String... names);
}
