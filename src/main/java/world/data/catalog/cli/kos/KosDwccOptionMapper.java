/*
 * Before a collector runs, copies the shared site and collect options from the parent picocli
 * command's mixins onto that collector command, then applies collector-specific settings. The
 * entry point first validates the command spec and caches the two option mixins in fields, and the
 * base-URI and standard-option steps read those fields, so validation must come first. For
 * Snowflake commands it also sets the application value. When the incremental-collection option is
 * true, it reads the prior catalog, re-collects only the schemas changed since the last curation
 * start time, and writes back the merged graph. dbt Cloud commands get a partner header instead.
 */
package world.data.catalog.cli.kos;

import static org.garvora.annotations.KosCliMixinOperation.CollectionPhase.PRE_COLLECTION;

import com.codahale.metrics.NoopMetricRegistry;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.Triple;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.vocabulary.RDF;
import org.garvora.annotations.KosCliMixin;
import org.garvora.annotations.KosCliMixinOperation;
import org.garvora.collectors.aws.dynamodb.DynamoDBCollectorCommand;
import org.garvora.collectors.dbt.DbtCloudCommand;
import org.garvora.collectors.jdbc.AbstractJdbcCommand;
import org.garvora.collectors.powerbi.PowerBiCommand;
import org.garvora.collectors.powerbi.PowerBiGovCommand;
import org.garvora.collectors.salesforce.SalesforceCollectorCommand;
import org.garvora.collectors.snowflake.QualifiedSchemaName;
import org.garvora.collectors.snowflake.SnowflakeCollector;
import org.garvora.collectors.snowflake.SnowflakeCommand;
import org.garvora.collectors.snowflake.SnowflakeConfig;
import org.garvora.collectors.ssis.SsisCollectorCommand;
import org.garvora.collectors.ssrs.PBIRSCollectorCommand;
import org.garvora.collectors.ssrs.SSRSCollectorCommand;
import org.garvora.command.AbstractKosCollectorCommand;
import org.garvora.command.KosCollectorCommand;
import org.garvora.util.RdfUtil;

import picocli.CommandLine;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Model.OptionSpec;
import picocli.CommandLine.Spec;

import world.data.catalog.cli.CatalogPersistenceMixin;
import world.data.catalog.cli.CollectOptionsMixin;
import world.data.catalog.cli.CollectorOptionUtil;
import world.data.catalog.cli.SiteOptionsMixin;
import world.data.catalog.collector.CatalogCollector;
import world.data.catalog.collector.CollectorException;
import world.data.catalog.collector.jdbc.JdbcCatalogUtil;
import world.data.catalog.model.PROV;
import world.data.dwec.DWEC;

/**
 * Maps the site and collect options onto the parent collector command before collection runs, for
 * every collector listed below. Snowflake and dbt Cloud commands get extra settings on top
 * of that.
 */
@CommandLine.Command
@Slf4j
@Data
@KosCliMixin(
    appliesToCollectors = {
      AbstractJdbcCommand.class,
        DbtCloudCommand.class,
        DynamoDBCollectorCommand.class,
        PBIRSCollectorCommand.class,
        PowerBiCommand.class,
        PowerBiGovCommand.class,
        SalesforceCollectorCommand.class,
        SsisCollectorCommand.class,
        SSRSCollectorCommand.class
    })
public class KosDwccOptionMapper {

    // Set as the application value on every Snowflake command, replacing whatever value the
    // command was configured with.
    static final String DDW_SNOWFLAKE_APPLICATION_VALUE = "YOUR_PARTNER_ID";
    static final String DDW_DBT_CLOUD_PARTNER_HEADER_VALUE = "YOUR_PARTNER_ID";
    static final String SIGMA_PARTNER_HEADER_VALUE = "YOUR_PARTNER_ID";
    static final String DBT_CLOUD_PARTNER_HEADER_KEY = "X-dbt-partner-source";

    // Both stay null until validateCommandSpec succeeds and fills them from the parent command's
    // mixins; the other methods here read them without null checks.
    private SiteOptionsMixin siteOpts;
    private CollectOptionsMixin collectOpts;

    // Injected by picocli with this mixin's own spec; its parent() is the collector command whose
    // options, mixins and user object are read. The package setter lets tests supply a spec.
    @Spec
    @VisibleForTesting
    @Setter(AccessLevel.PACKAGE)
    private CommandSpec commandSpec;


      // Runs before collection with priority 100. Returns null for non-Snowflake commands. For
      // Snowflake commands it returns the result of executeSnowflakeOptionMixin, which is true
      // only when the incremental path ran. Validation failures are logged by validateCommandSpec
      // and then surface as one generic CollectorException.
      @KosCliMixinOperation(executeAt = PRE_COLLECTION, priority = 100)
    public Boolean executeMixinOption() {

        Boolean ret = null;

        if (!validateCommandSpec()) {
            throw new CollectorException("Unable to execute the collector command, see the log for more information.");
        }
        // Validation has checked that the parent user object is a KosCollectorCommand; this cast
        // narrows it to the abstract base that exposes the setters used below.
        AbstractKosCollectorCommand<?, ?> command = (AbstractKosCollectorCommand<?, ?>) commandSpec.parent().userObject();

        // Set standard config options
        setStandardConfigOptions(command);


      // SNOWFLAKE, set the application id
      // Support for incremental collection
      if (SnowflakeCommand.class.isAssignableFrom(command.getClass())) {
        // A fresh SnowflakeCollector with the default connection factory and a no-op metric
        // registry is built here; taking it as a parameter lets tests pass their own. Standard
        // options are already set, so the incremental path sees the final output location.
        ret = executeSnowflakeOptionMixin((SnowflakeCommand) command, new SnowflakeCollector(DwccKosCli.DEFAULT_CONNECTION_FACTORY, new NoopMetricRegistry()));
      }

      // DBT CLOUD, set the partner id header
      if (DbtCloudCommand.class.isAssignableFrom(command.getClass())) {
        ((DbtCloudCommand)command).setApiHttpHeaders(List.of("X-dbt-partner-source=YOUR_PARTNER_ID"));
      }

        return ret;
    }

    // Needs siteOpts and collectOpts already set. The output location is the output directory
    // joined with a file name built from the collector label and collect options. The local
    // incremental path rebuilds this same path to find the previous catalog.
    @VisibleForTesting
    void setStandardConfigOptions(AbstractKosCollectorCommand<?, ?> command) {
        command.setIriBase(getBaseUri());
        // Context is overwritten only when an agent was given; otherwise the command keeps its
        // existing value.
        if (siteOpts.getAgent() != null) {
            command.setContext(siteOpts.getAgent());
        }
        command.setOutputLocation(new File(collectOpts.getOutputDir(),
                CollectorOptionUtil.getOutputFileName(command.getCollectorLabel(), collectOpts)));

        command.setCatalogName(collectOpts.getCatalogName());
        command.setPostProcessSparql(collectOpts.getPostProcessSparql());
        command.setDryRun(collectOpts.isDryRun());
        command.setCollectorMetadata(collectOpts.getCollectorMetadata());
    }

    // Returns false unless the incremental-collection option's value prints as "true". In that
    // case it does the incremental work itself: it reads the prior catalog, re-collects only the
    // changed schemas and writes the merged graph back through CatalogIO. Any missing piece throws
    // CollectorException.
    @VisibleForTesting
    boolean executeSnowflakeOptionMixin(SnowflakeCommand command, SnowflakeCollector snowflakeCollector) {

      boolean ret = false;

      // Ensure that the partner application ID is used
      command.setApplication(DDW_SNOWFLAKE_APPLICATION_VALUE);

      // Options are found by name. matches() must cover the whole name, so the .* on both sides
      // accept any option whose longest name contains the text, and the first such option in the
      // parent's list is used. Either lookup may yield null when the command has no such option.
      OptionSpec incrementalCollectionOption = commandSpec.parent().options().stream().filter(os -> os.longestName().matches(".*incremental-collection.*")).findFirst().orElse(null);
      OptionSpec uploadOption = commandSpec.parent().options().stream().filter(os -> os.longestName().matches(".*upload.*")).findFirst().orElse(null);

      // If an incremental collection is requested, read the existing catalog metadata, and augment	it with
      // an incremental collection from just the schemas with changes
      if (incrementalCollectionOption != null && incrementalCollectionOption.getValue() != null && "true".equals(incrementalCollectionOption.getValue().toString())) {

        // Local type with two implementations below: remote through the persistence mixin when
        // upload is on, and the local output file otherwise. The steps after the branch therefore
        // do not depend on where the catalog lives.
        interface CatalogIO {
          Model readCurrentCatalog();
          void writeInterleavedCatalog(Graph interleavedCatalog);
        }

        CatalogIO catalogIO;

        // Upload counts as on only when its value equals Boolean.TRUE, unlike the incremental
        // check, which compares the value's string form.
        if (uploadOption != null && Boolean.TRUE.equals(uploadOption.getValue())) {

          // Mixins are looked up by fully qualified class name, the same key validateCommandSpec
          // uses for the two option mixins.
          CommandSpec catalogPersistenceSpec = commandSpec.parent().mixins().get(CatalogPersistenceMixin.class.getName());
          if (catalogPersistenceSpec == null) {
            throw new CollectorException("No catalog persistence specification included in snowflake collector cli");
          }

          CatalogPersistenceMixin catalogPersistenceMixin = (CatalogPersistenceMixin)catalogPersistenceSpec.userObject();
          if (catalogPersistenceMixin == null) {
            throw new CollectorException("No catalog persistence specification included in snowflake collector cli");
          }

          log.info("Performing incremental collection for Snowflake using remote catalog file");

          // Both operations delegate to the persistence mixin; a null read is rejected after the
          // branch, not here.
          catalogIO = new CatalogIO() {
            @Override
            public Model readCurrentCatalog() {
              return catalogPersistenceMixin.getCatalogFile();
            }

            @Override
            public void writeInterleavedCatalog(Graph interleavedCatalog) {
              Model interleavedCatalogModel = ModelFactory.createModelForGraph(interleavedCatalog);
              catalogPersistenceMixin.uploadCatalog(interleavedCatalogModel);
            }
          };
        } else {
          // If this configuration does not use the remote catalog sync then we must have an existing local catalog
          File catalogFile = new File(collectOpts.getOutputDir(),
              CollectorOptionUtil.getOutputFileName(command.getCollectorLabel(), collectOpts));

          // If we do not have an existing catalog, then we cannot do incremental collection
          if (!catalogFile.exists() || !catalogFile.isFile()) {
            // Thrown when the path is missing or is a directory, which exists() alone would
            // accept. The file name matches the one setStandardConfigOptions gave the output
            // location, so a prior full run with the same options must have written it.
            throw new CollectorException("Snowflake incremental collection was requested, but there is no existing catalog file at the above location. Please execute a non-incremental collector run first.");
          }

          log.info("Performing incremental collection for Snowflake using local catalog file: " + catalogFile.getAbsolutePath());
          // Writing back overwrites the same local file that was read.
          catalogIO = new CatalogIO() {
            @Override
            public Model readCurrentCatalog() {
              return ModelFactory.createModelForGraph(RdfUtil.readFile(catalogFile));
            }

            @Override
            public void writeInterleavedCatalog(Graph interleavedCatalog) {
              RdfUtil.write(catalogFile, interleavedCatalog);
            }
          };
        }

        // ret becomes true before the catalog is read, but every failure below throws. True is
        // therefore returned only after the incremental path merges changes or finds none.
        log.info("Executing Snowflake collector with incremental-collection");

        // Ensure that we report that we wish to perform an incremental collection
        ret = true;

        // Read the current catalog
        Model currentCatalog = catalogIO.readCurrentCatalog();

        // If there is no existing catalog file, then we cannot perform incremental collection
        if (currentCatalog == null) {
          throw new CollectorException("Incremental collection for Snowflake requested, but unable to obtain the last catalog graph emitted by this collector configuration. See prior log messages for details.");
        }

        // Here we know we have a catalog model we can use for incremental collection

        Graph currentCatalogGraph = currentCatalog.getGraph();

        // Locate the time of the most recently emitted curation from the catalog, which will be the threshold for
        // which schemas have had DDL changes since that time.
        Node curationNode = currentCatalogGraph.find(Node.ANY, RDF.type.asNode(), DWEC.CatalogCuration.asNode()).mapWith(Triple::getSubject).nextOptional().orElseThrow(() -> {
          // Only the first CatalogCuration subject the graph's iterator yields is used; if the
          // graph holds several, this code does not choose among them.
          return new CollectorException("Unable to perform Snowflake incremental collection because the last catalog graph emitted by this collector configuration contained no CatalogCuration.");
        });

        // That curation's PROV startedAtTime object gives the threshold; a curation without one
        // stops the run here.
        Node thresholdNode = currentCatalogGraph.find(curationNode, PROV.startedAtTime.asNode(), Node.ANY).mapWith(Triple::getObject).nextOptional().orElseThrow(() -> new CollectorException("Unable to perform Snowflake incremental collection because the CatalogCuration in the last catalog graph emitted by this collector configuration contained no start time."));

      	// Checked against the full prior graph before any Snowflake query, so an incompatible
      	// configuration fails before anything is collected.
      	if (!JdbcCatalogUtil.areConfigurationOptionsCompatibleForInterleaving(currentCatalog.getGraph(), command.getConfig())) {
          throw new CollectorException("Unable to perform Snowflake incremental collection, because the configuration of the last collector run is incompatible with the configuration options for the incremental run. See logs for more details.");
      	}

        try {

        	// ZonedDateTime.parse expects ISO zoned date-time text; any other lexical form raises
        	// DateTimeParseException, which is caught below.
        	ZonedDateTime threshold = ZonedDateTime.parse(thresholdNode.getLiteralLexicalForm());

          // Inform user about when the current catalog was created
          log.info("The last catalog graph emitted by this collector configuration was created at %s. Determining which schemas have changed since then.".formatted(threshold.format(DateTimeFormatter.ISO_ZONED_DATE_TIME)));

          // Ask the Snowflake collector to report on which schemas to re-collect
          Set<QualifiedSchemaName> schemasAlteredSince = snowflakeCollector.getSchemasAlteredSince(command.getConfig(), threshold);

          // If no schemas have changed, then the existing catalog is left unchanged
          if (schemasAlteredSince == null || schemasAlteredSince.isEmpty()) {
            // No collect call and no write happen, so the stored catalog is untouched, yet the
            // method still returns true.
            log.info("No schemas have changed within the scope of this collector configuration, so there is nothing to do. Leaving base catalog unchanged.");
          } else {

            log.info("The following schemas changed and will be re-harvested: " + schemasAlteredSince);

            // Determine which databases will be included in this run for re-collection
            Set<String> databases = schemasAlteredSince.stream().map(QualifiedSchemaName::getDatabase).collect(Collectors.toSet());
            // Databases and schemas are flattened into separate sets, so changes in DB1.S1 and
            // DB2.S2 give databases {DB1, DB2} and schemas {S1, S2}. The exact changed pairs are
            // still passed to the interleave step.
            Set<String> schemas = schemasAlteredSince.stream().map(QualifiedSchemaName::getSchema).collect(Collectors.toSet());

            // Update the configuration for our incremental run
            SnowflakeConfig incrementalConfig = command.getConfig().toBuilder()
                .catalogAllSchemas(false)
            		.database(new ArrayList<>(databases))
            		.schema(new ArrayList<>(schemas))
            		.build();

            // Collect schemas with DDL changes
            snowflakeCollector.collect(incrementalConfig);

            // Read our new partial catalog
            Model incrementalCatalog = snowflakeCollector.getCatalogModel();

            // Interleave the new catalog with the current catalog
            Graph interleavedCatalog = JdbcCatalogUtil.interleaveCatalogGraphsBySchema(currentCatalog.getGraph(), incrementalCatalog.getGraph(), schemasAlteredSince);

            // The merged graph goes back to the same place the prior catalog was read from.
            catalogIO.writeInterleavedCatalog(interleavedCatalog);
          }
        } catch (DateTimeParseException e) {
          // Only the start-time parse failure is wrapped here; exceptions from collecting or
          // interleaving propagate unchanged.
          throw new CollectorException("Unable to perform Snowflake incremental collection because the CatalogCuration in the last catalog graph emitted by this collector configuration contained a missing or invalid start time.", e);
        }
      }

      return ret;
    }


    // An explicit base from the collect options wins; otherwise the URI is built from the site and
    // agent. Relies on the option fields that validation sets.
    private String getBaseUri() {
        return collectOpts.getBase() != null
                ? collectOpts.getBase().toString()
                : CatalogCollector.makeBaseUri(siteOpts.getSite(), siteOpts.getAgent());
    }

    // Checks in order that a spec was injected, that it has a parent whose user object is a
    // KosCollectorCommand, and that the parent carries both option mixins with the expected user
    // objects. Each failure logs its own reason and returns false. Only full success stores the
    // two mixins in the fields.
    private boolean validateCommandSpec() {
        boolean valid = true;
        if (commandSpec == null) {
            log.error(
                    "The Kos-to-Dwcc mixin operation is missing command information required to retrieve the required options.");
            valid = false;
        } else if (commandSpec.parent() == null
                || !(commandSpec.parent().userObject() instanceof KosCollectorCommand)) {
            log.error(
                    "The Kos-to-Dwcc mixin operation requires information from the parent collector command, which is missing.");
            valid = false;
        } else {
            CommandSpec siteOptsSpec = commandSpec.parent().mixins().get(SiteOptionsMixin.class.getName());
            CommandSpec collectOptsSpec = commandSpec.parent().mixins().get(CollectOptionsMixin.class.getName());
            if (siteOptsSpec == null
                    || !(siteOptsSpec.userObject() instanceof SiteOptionsMixin)
                    || collectOptsSpec == null
                    || !(collectOptsSpec.userObject() instanceof CollectOptionsMixin)) {
                log.error("There was a problem retrieving the command line options for the Kos-to-Dwcc mixin operation.");
                valid = false;
            } else {
                siteOpts = (SiteOptionsMixin) siteOptsSpec.userObject();
                collectOpts = (CollectOptionsMixin) collectOptsSpec.userObject();
            }
        }
        return valid;
    }
}
