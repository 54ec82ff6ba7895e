/*
 * Turns dbt artifacts into catalog triples in one pass. collectDetail gets the artifacts from the
 * subclass and writes the project with its optional connection info, then the sources and models
 * with their columns. It then adds selectsDataFrom edges from each model to what it depends on,
 * and finally calls collectFromArtifactsContext. Sources and models go into a map keyed by unique
 * id before any edge is added, so a model can point at a source or at a model written after it.
 * The project and every source, model and column get a catalog record through addToCatalog.
 */
package org.garvora.collectors.dbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.jena.rdf.model.Resource;
import org.garvora.AbstractCoreKosCollector;
import org.garvora.BaseKosCollectorConfig;
import org.garvora.CatalogIriMint;
import org.garvora.CollectorException;
import org.garvora.DbtKosTerms;
import org.garvora.KosTerms;
import org.garvora.collectors.dbt.model.DbtCatalog;
import org.garvora.collectors.dbt.model.DbtManifest;
import org.garvora.collectors.dbt.model.Output;
import org.garvora.collectors.jdbc.ConnectionFactory;

/**
 * Harvests a dbt project from its artifacts: the project with the warehouse it is built in, its
 * sources and models with their columns, and the lineage between them. Subclasses say where the
 * artifacts come from and harvest what surrounds them.
 *
 * @param <C> the collector configuration
 * @param <A> the context the subclass found the artifacts in
 */
public abstract class AbstractDbtCollector<C extends BaseKosCollectorConfig, A> extends AbstractCoreKosCollector<C> {

    protected final ConnectionFactory connectionFactory;

    protected AbstractDbtCollector(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
        // The prefixes are registered before any triple is written, so serializations of
        // catalogModel use the dbt namespaces.
        catalogModel.setNsPrefixes(DbtKosTerms.CANONICAL_NS_MAP);
    }

    /**
     * Returns null, after a warning, when there are no artifacts to harvest.
     */
    protected abstract DbtArtifacts<A> getArtifacts(C config) throws CollectorException;

    /**
     * Called after the dbt project is in the catalog model.
     */
    protected abstract void collectFromArtifactsContext(C config, DbtArtifacts<A> artifacts);

    /**
     * The target the project was built in, made from the configuration; output is the one the
     * artifacts came with (possibly null).
     */
    protected abstract Output createOutputFromConfig(C config, DbtManifest.Metadata manifestMetadata, Output output);

    @Override
    protected String getCollectorCategory() {
        return "dbt";
    }

    @Override
    protected void collectDetail(C config, CatalogIriMint catalogIriMint) {
        // The subclass has already warned about a null result, so this returns without a further
        // report.
        final DbtArtifacts<A> artifacts = getArtifacts(config);
        if (artifacts == null) {
            return;
        }
        final DbtManifest manifest = artifacts.getManifest();
        final DbtCatalog catalog = artifacts.getCatalog();
        // Both artifacts are needed; with either one missing nothing is written, not even the
        // project.
        if (manifest == null || catalog == null) {
            reportWarning("The manifest.json or catalog.json of the dbt project could not be read; unable to catalog metadata.");
            return;
        }
        // An output chosen along with the artifacts wins. Otherwise one is built from the
        // configuration and the manifest metadata, with null as the output found.
        final Output output = artifacts.getSelectedOutput() != null ? artifacts.getSelectedOutput()
                : createOutputFromConfig(config, manifest.getMetadata(), null);

        final String projectName = artifacts.getProjectConfig().getName();
        // One generator mints the project, source, model and column IRIs from the config's IRI
        // base and context.
        final var generator = DbtKosTerms.statefulGenerator(catalogModel, config.getIriBase());
        final Resource project = generator.generateDbtProject(config.getContext(), projectName);
        catalogModel.add(project, KosTerms.title, projectName);
        addNullableStringLiteralToModel(project, DbtKosTerms.dbtVersion, manifest.getMetadata().getDbtVersion());
        addToCatalog(project);
        // The connection is an anonymous resource typed DatabaseConnectionInfo, linked from the
        // project and given no catalog record; with no output it is left out.
        if (output != null) {
            final Resource connection = catalogModel.createResource(KosTerms.DatabaseConnectionInfo);
            catalogModel.add(project, KosTerms.hasDatabaseConnectionInfo, connection);
            addNullableResourceToModel(connection, KosTerms.hasDatabaseType, output.getDatabaseType());
            addNullableStringLiteralToModel(connection, KosTerms.databaseServer, output.getHost());
            addNullableIntLiteralToModel(connection, KosTerms.databasePort, output.getPort());
            addNullableStringLiteralToModel(connection, KosTerms.databaseName, output.getDatabase());
        }

        // Sources and models by unique id, so that depends_on can be resolved among them.
        final Map<String, Resource> resources = new HashMap<>();
        // Sources are titled source name dot table name, such as raw.orders, and their relation
        // uses the identifier rather than the name.
        manifest.getSources().values().forEach(source -> {
            final Resource resource = generator.generateDbtSource(config.getContext(), projectName, source.getUniqueId());
            catalogModel.add(project, DbtKosTerms.hasSource, resource);
            catalogModel.add(resource, KosTerms.title, source.getSourceName() + "." + source.getName());
            addNode(config, generator, projectName, resource, source, source.getIdentifier(), catalog.getSources().get(source.getUniqueId()));
            resources.put(source.getUniqueId(), resource);
        });
        // Only nodes whose resource_type is model are kept. Seeds, snapshots and other node types
        // are not written here, so they never become dependency targets.
        final var models = manifest.getNodes().values().stream().filter(node -> "model".equals(node.getResourceType())).toList();
        models.forEach(model -> {
            final Resource resource = generator.generateDbtModel(config.getContext(), projectName, model.getUniqueId());
            catalogModel.add(project, DbtKosTerms.hasModel, resource);
            catalogModel.add(resource, KosTerms.title, model.getName());
            // A model without a config gets a null materialization. The compiled code, not the raw
            // template, is stored as the definition SQL.
            addNullableStringLiteralToModel(resource, DbtKosTerms.materialization, model.getConfig() == null ? null : model.getConfig().getMaterialized());
            addNullableStringLiteralToModel(resource, KosTerms.definitionSql, model.getCompiledCode());
            // Models pass their alias as the relation name, and catalog.json is looked up under
            // the same unique id the manifest uses.
            addNode(config, generator, projectName, resource, model, model.getAlias(), catalog.getNodes().get(model.getUniqueId()));
            resources.put(model.getUniqueId(), resource);
        });
        // A model selects data from each source or model it depends on; tests, macros and the like
        // are left out.
        models.stream().filter(model -> model.getDependsOn() != null).forEach(model -> model.getDependsOn().getNodes().stream()
                .map(resources::get)
                .filter(Objects::nonNull)
                .forEach(upstream -> catalogModel.add(resources.get(model.getUniqueId()), KosTerms.selectsDataFrom, upstream)));

        // Called last, after all dependency edges are in place, so the subclass sees the complete
        // dbt part of the model.
        collectFromArtifactsContext(config, artifacts);
    }

    /**
     * Writes what sources and models share, and the columns the catalog artifact gives for them
     * (none when the catalog lacks the node).
     */
    private void addNode(C config, DbtKosTerms.StatefulGenerator generator, String projectName, Resource resource,
                         DbtManifest.Node node, String relation, DbtCatalog.Table table) {
        // The dbt unique id, such as model.shop.orders, becomes the localId.
        catalogModel.add(resource, KosTerms.localId, node.getUniqueId());
        addNullableStringLiteralToModel(resource, KosTerms.description, StringUtils.trimToNull(node.getDescription()));
        // Builds database.schema.relation, such as analytics.staging.orders; a null part shows up
        // as the text null.
        catalogModel.add(resource, DbtKosTerms.relationName, node.getDatabase() + "." + node.getSchema() + "." + relation);
        addToCatalog(resource);
        // A node absent from catalog.json keeps its catalog record but gets no columns.
        if (table == null) {
            return;
        }
        // Columns follow catalog.json, so a column documented only in the manifest gets no
        // resource.
        table.getColumns().values().forEach(column -> {
            final Resource columnResource = generator.generateDbtColumn(config.getContext(), projectName, node.getUniqueId(), column.getName());
            catalogModel.add(resource, KosTerms.hasColumn, columnResource);
            catalogModel.add(columnResource, KosTerms.title, column.getName());
            catalogModel.add(columnResource, KosTerms.localId, column.getName());
            addNullableStringLiteralToModel(columnResource, KosTerms.columnTypeName, column.getType());
            addNullableIntLiteralToModel(columnResource, KosTerms.columnIndex, column.getIndex());
            // The description documented in the project wins over the warehouse comment.
            final DbtManifest.Column documented = node.getColumns().get(column.getName());
            // The documented column is found under the warehouse column name. firstNonBlank skips
            // null and blank values, so a blank documented description falls back to the comment,
            // and when both are blank no description is written.
            addNullableStringLiteralToModel(columnResource, KosTerms.description, StringUtils.firstNonBlank(
                    documented == null ? null : documented.getDescription(), column.getComment()));
            addToCatalog(columnResource);
        });
    }

    private void addToCatalog(Resource resource) {
        // The record IRI is the resource IRI with /catalog-record appended, such as
        // …/model/x/catalog-record.
        createCatalogRecord(catalogModel.createResource(resource.getURI() + "/catalog-record"), resource);
    }
}
