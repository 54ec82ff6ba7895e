/*
 * Supports incremental JDBC harvests: it checks that an earlier catalog matches the current
 * configuration and then splices newly harvested schemas into that catalog. Both public methods
 * wrap the given graphs in Jena models. The check only reads them, and the merge edits a new model
 * that starts as a copy of the current catalog, so neither input graph changes. Content is
 * gathered by a graph walk from a root resource. A schema is located by database name and then by
 * the schema's local id.
 */
package world.data.catalog.collector.jdbc;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.jena.graph.Graph;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;
import org.garvora.AbstractBaseKosCollector;
import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.AbstractJdbcCollector;
import org.garvora.collectors.jdbc.DatabaseAsset;
import org.garvora.collectors.jdbc.DatabaseTypeUtil;
import org.garvora.collectors.jdbc.DefaultJdbcIriMintFactory;
import org.garvora.collectors.jdbc.JdbcConfig;
import org.garvora.collectors.jdbc.JdbcIriMint;
import org.garvora.collectors.snowflake.QualifiedSchemaName;

import world.data.dwec.DWEC;

/**
 * Merges a harvest of some schemas into the catalog of an earlier harvest of the same
 * configuration. A schema's content is the schema, what it holds through the containment links
 * below and blank nodes, and the catalog records of all of these.
 */
@Slf4j
public final class JdbcCatalogUtil {

    /**
     * The content walk follows these properties downward. Any other IRI object is kept only as a
     * triple, and its own statements are not collected.
     */
    private static final Set<Property> CONTAINMENT = Set.of(KosTerms.hasTable, KosTerms.hasColumn, KosTerms.hasFunction, KosTerms.hasStoredProcedure);

    /**
     * The catalog can take a harvest made with this configuration when it is the same catalog
     * (base and name), its databases have the IRIs this configuration coins (same agent, server and
     * port), and it holds the databases and only the schemas the configuration names. Each
     * difference is logged.
     */
    public static boolean areConfigurationOptionsCompatibleForInterleaving(Graph catalog, JdbcConfig config) {
        Model model = ModelFactory.createModelForGraph(catalog);
        boolean ret = true;

        // Passes when at least one catalog node is an IRI under the configured base and has the
        // configured title. A null base matches any IRI, because Objects.toString turns it into ""
        // and every string starts with "". An untitled catalog matches only a null catalog name.
        if (model.listSubjectsWithProperty(RDF.type, KosTerms.Catalog).toList().stream().noneMatch(c -> c.isURIResource()
                && c.getURI().startsWith(Objects.toString(config.getIriBase(), ""))
                && Objects.equals(config.getCatalogName(), c.hasProperty(KosTerms.title) ? c.getProperty(KosTerms.title).getString() : null))) {
            log.warn("The earlier catalog is not the catalog %s under %s.".formatted(config.getCatalogName(), config.getIriBase()));
            ret = false;
        }

        // The mint writes into a throwaway model, so coining an IRI here leaves the catalog
        // unchanged.
        JdbcIriMint mint = new DefaultJdbcIriMintFactory().createMint(ModelFactory.createDefaultModel(), config.getIriBase());
        List<Resource> databases = model.listSubjectsWithProperty(RDF.type, KosTerms.Database).toList();
        for (Resource database : databases) {
            // Without a configured port, the default port of the database's recorded type is used,
            // so a harvest that relied on the default port is compared on the same terms.
            Integer port = config.getPort() != null ? config.getPort()
                    : DatabaseTypeUtil.getDefaultPort(AbstractBaseKosCollector.getKosSchemaModel(), database.getPropertyResourceValue(KosTerms.hasDatabaseType));
            // Rebuilds the asset from this configuration's context, sub-context, host and port
            // plus the stored localId. Every database must have a localId, or getString throws
            // NullPointerException.
            DatabaseAsset databaseAsset = DatabaseAsset.builder()
                    .context(config.getContext())
                    .subContext(config.getSubContext())
                    .location(AbstractJdbcCollector.getDatabaseLocationForHostAndPort(config.getHost(), port))
                    .id(database.getProperty(KosTerms.localId).getString())
                    .build();
            // Jena resources compare by node, so this compares the coined IRI with the stored one.
            if (!mint.coinDatabaseIri(databaseAsset).equals(database)) {
                log.warn("The earlier catalog's database %s was harvested from another server or port, or for another agent.".formatted(getDatabaseName(database)));
                ret = false;
            }
        }

        // The comparison ignores case, order and duplicates: a configured list [sales, Hr] matches
        // databases SALES and HR.
        Set<String> databaseNames = upperCase(databases.stream().map(JdbcCatalogUtil::getDatabaseName).toList());
        // An unset or empty database list skips this check; otherwise the sets must be equal, so
        // one extra or absent database fails it.
        if (config.getDatabase() != null && !config.getDatabase().isEmpty() && !upperCase(config.getDatabase()).equals(databaseNames)) {
            log.warn("The earlier catalog holds the databases %s, not %s.".formatted(databaseNames, config.getDatabase()));
            ret = false;
        }

        // Runs only when the configuration limits the schemas. The catalog's schema ids, pooled
        // across all databases, must be a subset of the configured ones: [A, B] accepts a catalog
        // with A alone but not one with A and C.
        if (!config.isCatalogAllSchemas() && config.getSchema() != null) {
            Set<String> schemaNames = upperCase(model.listSubjectsWithProperty(RDF.type, KosTerms.DatabaseSchema).toList().stream()
                    .map(schema -> schema.getProperty(KosTerms.localId).getString()).toList());
            if (!upperCase(config.getSchema()).containsAll(schemaNames)) {
                log.warn("The earlier catalog holds the schemas %s, more than %s.".formatted(schemaNames, config.getSchema()));
                ret = false;
            }
        }
        // Every check runs even after one fails, so all differences are logged before false is
        // returned.
        return ret;
    }

    /**
     * The current catalog with the content of each given schema replaced by its content in the
     * incremental catalog (or dropped, when the incremental catalog lacks it), and with the
     * incremental run's curation in place of the earlier one.
     */
    public static Graph interleaveCatalogGraphsBySchema(Graph currentCatalog, Graph incrementalCatalog, Set<QualifiedSchemaName> schemas) {
        Model current = ModelFactory.createModelForGraph(currentCatalog);
        Model incremental = ModelFactory.createModelForGraph(incrementalCatalog);
        // All edits go to this copy, which starts with the current catalog's triples and prefixes.
        Model ret = ModelFactory.createDefaultModel().setNsPrefixes(current.getNsPrefixMap()).add(current);

        // Curations are swapped as a whole: each earlier curation's content leaves and each
        // incremental one's enters, whatever schemas are named.
        current.listSubjectsWithProperty(RDF.type, DWEC.CatalogCuration).toList().forEach(curation -> ret.remove(getContent(current, curation)));
        incremental.listSubjectsWithProperty(RDF.type, DWEC.CatalogCuration).toList().forEach(curation -> ret.add(getContent(incremental, curation)));

        // Each named schema is removed first and then re-added from the incremental catalog, so a
        // schema present in both ends up with only the incremental triples.
        for (QualifiedSchemaName schemaName : schemas) {
            Resource schema = findSchema(current, schemaName);
            if (schema != null) {
                // The hasSchema links pointing at the schema are removed as well, so no database
                // still lists a dropped schema.
                ret.remove(getContent(current, schema)).remove(current.listStatements(null, KosTerms.hasSchema, schema));
            }
            schema = findSchema(incremental, schemaName);
            if (schema != null) {
                // A database that is new to the catalog comes along without its other schemas.
                Resource database = schema.getPropertyResourceValue(DCTerms.isPartOf);
                // The database counts as present when it is the subject of any triple in the copy.
                // Removing its schemas above leaves its own triples, so only a database the
                // current catalog never had is added. A schema without isPartOf gives a null
                // database, and contains treats null as a wildcard, so this block is skipped
                // whenever the copy is not empty.
                if (!ret.contains(database, null, (RDFNode) null)) {
                    // The walk keeps the database's hasSchema triples but does not enter those
                    // schemas, so removing the triples here keeps the database from listing the
                    // incremental catalog's other schemas.
                    ret.add(getContent(incremental, database).remove(incremental.listStatements(database, KosTerms.hasSchema, (RDFNode) null)));
                }
                // Adds the schema's subtree and records, plus every incremental hasSchema link to
                // it, which reconnects it to its database.
                ret.add(getContent(incremental, schema)).add(incremental.listStatements(null, KosTerms.hasSchema, schema));
            }
        }
        return ret.getGraph();
    }

    /**
     * Depth-first walk from the root. Each resource's outgoing triples are copied, and blank-node
     * objects and containment targets are queued. Catalog records that point at the resource
     * through catalogsResource are queued too. For example, S hasTable T, T hasColumn C and R
     * catalogsResource T collect S, T, C and R with their statements.
     */
    private static Model getContent(Model model, Resource root) {
        Model ret = ModelFactory.createDefaultModel();
        Deque<Resource> pending = new ArrayDeque<>(List.of(root));
        // The visited set stops revisits, so shared records and cycles through blank nodes cannot
        // loop.
        Set<Resource> seen = new HashSet<>();
        while (!pending.isEmpty()) {
            Resource resource = pending.pop();
            if (seen.add(resource)) {
                for (Statement statement : model.listStatements(resource, null, (RDFNode) null).toList()) {
                    ret.add(statement);
                    if (statement.getObject().isAnon() || CONTAINMENT.contains(statement.getPredicate())) {
                        pending.push(statement.getResource());
                    }
                }
                // A record found here is queued, so its own triples are collected when it is
                // popped. The hasCatalogRecord triples that point at the record are copied
                // directly, without walking their subjects.
                for (Resource record : model.listSubjectsWithProperty(KosTerms.catalogsResource, resource).toList()) {
                    pending.push(record);
                    ret.add(model.listStatements(null, KosTerms.hasCatalogRecord, record));
                }
            }
        }
        return ret;
    }

    /**
     * Returns the first match. The database name must equal the schema name's database exactly,
     * case included, and the schema is matched by localId among that database's hasSchema targets.
     */
    private static Resource findSchema(Model model, QualifiedSchemaName schemaName) {
        return model.listSubjectsWithProperty(RDF.type, KosTerms.Database).toList().stream()
                .filter(database -> schemaName.getDatabase().equals(getDatabaseName(database)))
                .flatMap(database -> database.listProperties(KosTerms.hasSchema).mapWith(Statement::getResource).toList().stream())
                .filter(schema -> schema.hasProperty(KosTerms.localId, schemaName.getSchema()))
                .findFirst().orElse(null);
    }

    /**
     * Prefers the databaseName of the connection info and falls back to the localId: with no
     * connection info and localId SALES, the name is SALES. A database with neither throws
     * NullPointerException.
     */
    private static String getDatabaseName(Resource database) {
        Resource connectionInfo = database.getPropertyResourceValue(KosTerms.hasDatabaseConnectionInfo);
        return connectionInfo != null && connectionInfo.hasProperty(KosTerms.databaseName)
                ? connectionInfo.getProperty(KosTerms.databaseName).getString()
                : database.getProperty(KosTerms.localId).getString();
    }

    private static Set<String> upperCase(Collection<String> names) {
        // Null names are dropped before upper-casing, and duplicates collapse into one set entry.
        return names.stream().filter(Objects::nonNull).map(String::toUpperCase).collect(Collectors.toSet());
    }
}
