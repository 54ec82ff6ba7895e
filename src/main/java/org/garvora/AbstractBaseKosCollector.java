/*
 * Base of every collector. collect writes the statements shared by each run into catalogModel: the
 * collector, the catalog with its title and key-value metadata, and a blank curation node with its
 * start time. It then makes a CatalogIriMint for the same model and base and hands over to the
 * subclass. Subclasses add their assets through collectDetail and the helpers here, which all
 * write to catalogModel and tie records to the catalog resource that collect sets. Report messages
 * pass through logMessageHandler before this class's logger; events from other code arrive through
 * eventReporter.
 */
package org.garvora;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.vocabulary.RDF;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageLevelEnum;
import org.garvora.KosCollectorsTerms.CollectorExecutionMessageTypeEnum;
import org.garvora.events.EventReporter;
import org.garvora.events.KosCollectorEvent;
import org.garvora.external_ontologies.PROV;
import org.garvora.util.KosCollectorUtil;
import org.garvora.util.RdfUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import world.data.dwec.DWEC;

/**
 * Runs a collection into catalogModel: the catalog, the collector and the curation (the run) are
 * written first, then the subclass harvests in collectDetail, or only checks its connection in
 * dryRun.
 */
public abstract class AbstractBaseKosCollector<T extends BaseKosCollectorConfig> {

    /**
     * Named after the runtime subclass, so the output shows which collector logged a line.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());

    private static final String KOS_SCHEMA_RESOURCE = "/org/garvora/kos.ttl";
    /**
     * Loaded on first use and shared by every collector in the process; only getKosSchemaModel
     * touches it, and it does so under the class lock.
     */
    private static Model kosSchemaModel;

    /**
     * Created with the collector, so subclass constructors can set prefixes on it.
     */
    protected Model catalogModel = ModelFactory.createDefaultModel().setNsPrefixes(KosTerms.CANONICAL_NS_MAP);

    /**
     * Events from APIs and parsers are logged here at their own level.
     */
    private final EventReporter eventReporter = this::logEvent;

    /**
     * Callers log the text the handler returns, so its events are logged only at debug level.
     */
    protected KosCollectorLogMessageHandler logMessageHandler = new KosCollectorLogMessageHandler(
            event -> log.debug("Collector event {} {}: {}", event.getLevel(), event.getType(), event.getMessage()));

    private final CatalogIriMint.Factory mintFactory;
    /**
     * Null until collect runs. createCatalogRecord reads it, so records belong in collectDetail or
     * later.
     */
    private Resource catalogResource;

    protected AbstractBaseKosCollector() {
        this(new DefaultCatalogIriMintFactory());
    }

    protected AbstractBaseKosCollector(CatalogIriMint.Factory mintFactory) {
        this.mintFactory = mintFactory;
    }

    public void collect(T config) {
        Resource collector = getCollectorResource();
        catalogModel.add(collector, RDF.type, KosCollectorsTerms.Collector);

        // For a given base and catalog name, the IRI is the base, then "cat/", then the encoded
        // name, so the same base and name give the same catalog IRI on every run. A null name is
        // encoded as an empty string and gets no title.
        catalogResource = catalogModel.createResource(config.getIriBase() + "cat/"
                + KosCollectorUtil.getUrlEncodedString(Objects.toString(config.getCatalogName(), "")), KosTerms.Catalog);
        if (config.getCatalogName() != null) {
            catalogResource.addProperty(KosTerms.title, config.getCatalogName());
        }

        // The start time keeps its offset, so ZonedDateTime.parse can read it back.
        catalogModel.createResource(DWEC.CatalogCuration)
                .addProperty(PROV.startedAtTime, catalogModel.createTypedLiteral(
                        ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), XSDDatatype.XSDdateTime))
                .addProperty(PROV.wasAssociatedWith, collector);

        // "name=value"; an entry without "=" becomes a key without a value.
        if (config.getCollectorMetadata() != null) {
            config.getCollectorMetadata().forEach(entry -> {
                // The limit of 2 keeps any later "=" inside the value: "a=b=c" gives key "a" and
                // value "b=c".
                String[] keyValue = entry.split("=", 2);
                createKeyValuePair(catalogResource, keyValue[0], keyValue.length > 1 ? keyValue[1] : null);
            });
        }

        // The mint is made before the branch, so a dry run also creates one but never uses it.
        CatalogIriMint mint = mintFactory.createMint(catalogModel, config.getIriBase());
        if (config.isDryRun()) {
            dryRun(config);
        } else {
            collectDetail(config, mint);
        }
    }

    /**
     * Receives the mint bound to catalogModel and the config's iriBase, and runs after the catalog
     * and curation statements exist.
     */
    protected abstract void collectDetail(T config, CatalogIriMint catalogIriMint);

    protected abstract void dryRun(T config);

    protected abstract String getCollectorName();

    protected abstract String getCollectorCategory();

    /**
     * Returns the live model rather than a copy, so callers see, and can change, everything
     * collect wrote.
     */
    public Model getCatalogModel() {
        return catalogModel;
    }

    public Resource getCatalogResource() {
        return catalogResource;
    }

    /**
     * Fixed per collector class, so it needs no collect() and equals the collector individual.
     */
    public Resource getCollectorResource() {
        // Not bound to catalogModel, since collect adds its rdf:type statement. Renaming the class
        // changes the IRI.
        return ResourceFactory.createResource(KosCollectorsTerms.INSTANCES_NS + getClass().getSimpleName());
    }

    public EventReporter getEventReporter() {
        return eventReporter;
    }

    /**
     * The class lock ensures concurrent first calls load the schema only once.
     */
    public static synchronized Model getKosSchemaModel() {
        if (kosSchemaModel == null) {
            kosSchemaModel = ModelFactory.createModelForGraph(
                    RdfUtil.read(AbstractBaseKosCollector.class.getResourceAsStream(KOS_SCHEMA_RESOURCE)));
        }
        return kosSchemaModel;
    }

    /**
     * Writes three statements: the record's type, the link to the described resource, and the
     * catalog's link to the record, which takes the catalog from getCatalogResource.
     */
    protected void createCatalogRecord(Resource record, Resource resource) {
        catalogModel.add(record, RDF.type, KosTerms.CatalogRecord);
        catalogModel.add(record, KosTerms.catalogsResource, resource);
        catalogModel.add(getCatalogResource(), KosTerms.hasCatalogRecord, record);
    }

    /**
     * Each call adds a new blank KeyValuePair; a null value leaves it without a value.
     */
    protected void createKeyValuePair(Resource subject, String key, String value) {
        Resource keyValuePair = catalogModel.createResource(KosTerms.KeyValuePair)
                .addProperty(KosTerms.keyValuePairKey, key);
        if (value != null) {
            keyValuePair.addProperty(KosTerms.keyValuePairValue, value);
        }
        catalogModel.add(subject, KosTerms.hasKeyValuePair, keyValuePair);
    }

    /**
     * Each report method logs whatever text the handler returns, at the level its name states.
     */
    protected void reportStatusInfo(String message) {
        log.info(logMessageHandler.handleCollectorStatusMessage(message));
    }

    protected void reportInfo(String message) {
        log.info(logMessageHandler.handleInfoMessage(message));
    }

    protected void reportWarning(String message) {
        log.warn(logMessageHandler.handleWarningMessage(message));
    }

    protected void reportWarning(CollectorExecutionMessageTypeEnum type, String message, String recommendedAction) {
        log.warn(logMessageHandler.handleWarningMessage(type, message, recommendedAction));
    }

    private void logEvent(KosCollectorEvent event) {
        // Names the logger after the event's source class when there is one, and otherwise after
        // the concrete collector class.
        Logger eventLog = LoggerFactory.getLogger(event.getSource() != null ? event.getSource() : getClass());
        // With a recommended action, the message first goes through checkMessageFormat, and the
        // action follows after one space.
        String text = event.getRecommendedAction() == null ? event.getMessage()
                : KosCollectorLogMessageHandler.checkMessageFormat(event.getMessage()) + " " + event.getRecommendedAction();
        // Levels other than Error and Warning, a null level included, are logged at info. The
        // throwable is the last argument so SLF4J prints its stack trace.
        if (event.getLevel() == CollectorExecutionMessageLevelEnum.Error) {
            eventLog.error(text, event.getThrowable());
        } else if (event.getLevel() == CollectorExecutionMessageLevelEnum.Warning) {
            eventLog.warn(text, event.getThrowable());
        } else {
            eventLog.info(text, event.getThrowable());
        }
    }
}
