/*
 * Immutable holder, filled through a Lombok builder, that bundles what one collection pass
 * gathered for a dbt project: its settings, the chosen warehouse target, the parsed manifest and
 * catalog, raw run results, and a context object of the caller's type.
 */
package org.garvora.collectors.dbt;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;

import lombok.Builder;
import lombok.Getter;

import org.garvora.collectors.dbt.model.DbtCatalog;
import org.garvora.collectors.dbt.model.DbtManifest;
import org.garvora.collectors.dbt.model.DbtProjectConfig;
import org.garvora.collectors.dbt.model.Output;

/**
 * The artifacts of one dbt project build, with the target it was built in and whatever context
 * the collector found them in.
 *
 * @param <A> the type of that context
 */
@Builder
@Getter
public class DbtArtifacts<A> {
    private final DbtProjectConfig projectConfig;
    private final Output selectedOutput;
    private final DbtManifest manifest;
    private final DbtCatalog catalog;
    /**
     * Run results stay as untyped JSON trees; because JsonNode compares by content, two results
     * with equal JSON count once in this set.
     */
    private final Set<JsonNode> runResults;
    private final A artifactsContext;
}
