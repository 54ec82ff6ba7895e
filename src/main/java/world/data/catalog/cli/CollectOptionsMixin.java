/*
 * Holds the shared collection options for a collector command line and the hooks that act on them.
 * Methods annotated with the pre-collection phase log runtime details and check the output
 * directory and the post-process query file, so bad input stops the run with a CollectorException
 * before any harvesting. postProcess later reads the same query file again and applies it to the
 * finished catalog graph. Lombok generates the accessors used by logRunInformation and by the
 * file-name helper.
 */
package world.data.catalog.cli;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.VMOption;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.jena.query.Query;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.rdf.model.Model;
import org.garvora.CollectorException;
import org.garvora.annotations.KosCliMixin;
import org.garvora.annotations.KosCliMixinOperation;
import org.garvora.annotations.KosCliMixinOperation.CollectionPhase;
import org.garvora.util.RdfUtil;
import org.garvora.util.SparqlUtil;

import picocli.CommandLine.Option;

import world.data.catalog.collector.CatalogCollector;
import world.data.catalog.config.DWCCConfig;

@KosCliMixin
@Data
@Slf4j
public class CollectOptionsMixin {

  @Option(
    names = {"--name", "-n"},
    description = "The name of the catalog - this will be used to generate the ID for the catalog as well as the filename into which the catalog file will be written",
    required = true
  )
  String catalogName;
  @Option(
    names = {"--base", "-b"},
    description = "The base URI to use as the namespace for any URIs generated (must specify this OR --agent)"
  )
  URI base;
  @Option(
    names = {"--output", "-o"},
    description = "The output directory into which any catalog files should be written",
    defaultValue = "."
  )
  File outputDir;

  @Option(
    names = {"--output-name"},
    description = "Specify the collector output file name to override the default. Note \".dwec.ttl\" will automatically be appended to the specified name."
  )
  String outputName;

  @Option(
    names = {"--post-process-sparql", "-z"},
    description = "A file containing a sparql query to execute to transform the catalog graph emitted by the collector"
  )
  File postProcessSparql;

  @Option(
    names = {"--dry-run"},
    description = "Specify this option to run the collector in dry run mode to test the connection details provided. No metadata is harvested in dry run mode."
  )
  boolean dryRun;

  /**
   * Stays null when the option is never given, which is why logRunInformation checks for null
   * before streaming it.
   */
  @Option(
    names = {"--collector-metadata"},
    description = "Name-value pairs that the collector will write to the emitted catalog graph, which can then be read and used by downstream processes or tools. Use the parameter multiple times for multiple properties. E.g. --collector-metadata property1=value1 --collector-metadata property2=value2."
  )
  List<String> collectorMetadata;


  @KosCliMixinOperation(executeAt = CollectionPhase.PRE_COLLECTION, priority = 1)
  public void logRunInformation() {
    log.info("Running DWCC version " + DWCCConfig.getVersion());
    log.info("Runtime OS name " + System.getProperty("os.name"));
    log.info("Runtime OS version " + System.getProperty("os.version"));
    log.info("Runtime platform architecture: " + System.getProperty("os.arch"));
    // maxMemory is in bytes, so three divisions by 1024 give gigabytes as a double, e.g.
    // 4294967296 bytes logs as 4.0GB.
    log.debug("Maximum memory available to the JVM: " + Runtime.getRuntime().maxMemory() / 1024. / 1024. / 1024. + "GB");
    // Logs the whole first entry containing "config-id", name and value together, e.g.
    // "config-id=abc"; later matches are ignored.
    if (getCollectorMetadata() != null && !getCollectorMetadata().isEmpty()) {
      getCollectorMetadata()
              .stream()
              .filter(paramName -> paramName.contains("config-id"))
              .findFirst()
              .ifPresent(paramName -> log.debug("Config Id: " + paramName));
    }

    // The HotSpot diagnostic bean may be unavailable on other JVMs and lookup can throw, so any
    // failure is only logged at debug level and never aborts the run.
    try {
      final HotSpotDiagnosticMXBean mxBean = ManagementFactory.getPlatformMXBean(com.sun.management.HotSpotDiagnosticMXBean.class);
      if (mxBean != null) {
        VMOption value = mxBean.getVMOption("ThreadStackSize");
        // HotSpot reports ThreadStackSize in kilobytes, hence the KB suffix.
        log.debug("Maximum JVM stack size: " + (value != null ? value.getValue() + "KB" : "not available"));
      }
    } catch (Exception e) {
      log.debug("Unable to get maximum JVM stack size, an exception occurred: " + e.getMessage());
    }
  }

  @KosCliMixinOperation(executeAt = CollectionPhase.PRE_COLLECTION)
  public void validateOutputDirectory() {
    // outputDir defaults to ".", so it is normally non-null; only existence is checked, not that
    // the path is a directory or writable.
    if (outputDir != null && !outputDir.exists()) {
      log.error("The selected output directory: \"" + outputDir.getAbsolutePath() + "\" does not exist. If running from a jar, verify the path is correct and can be accessed from the current user and directory. If running a docker command, the recommendation is to mount the /dwcc-output directory from the container to a directory on the local filesystem and then use \"/dwcc-output\" as the \"-o\"/\"--output\" option. For example: \"--mount type=bind,source=/tmp,target=/dwcc-output\" and \"--output /dwcc-output\", where \"/tmp\" is a directory on the local computer and \"/dwcc-output\" is the directory on the docker container executing the command.");
      throw new CollectorException("Unable to execute the collector command, see the log for more information.");
    }
  }

  @KosCliMixinOperation(executeAt = CollectionPhase.PRE_COLLECTION)
  public void validatePostProcessSparql() {
    if (postProcessSparql != null) {
      try {
        // Parses the query only to validate it, so a missing file or bad syntax fails before
        // collection rather than after the graph has been built.
        QueryFactory.create(IOUtils.toString(new FileReader(postProcessSparql)));
      } catch (Exception e) {
        log.error("Error parsing post-process sparql query " + postProcessSparql, e);
        throw new CollectorException("Unable to execute the collector command due to invalid/missing post-process SPARQL query, see the log for more information.");
      }
    }
  }

  /**
   * Returns the input model unchanged when no query file was given; otherwise returns the query's
   * result graph with prefixes rebuilt.
   */
  Model postProcess(Model model) throws IOException {
    Model ret = model;
    if (postProcessSparql != null) {
      log.info("Post-processing catalog graph with sparql query at " + postProcessSparql);
      // The file is read and parsed again here; validatePostProcessSparql has already rejected
      // unparseable files in the pre-collection phase.
      Query query = QueryFactory.create(IOUtils.toString(new FileReader(postProcessSparql)));
      ret = SparqlUtil.executeSparqlQuery(query, model);

      // update prefixes:
      final Map<String, String> prefixes = new HashMap<>(model.getNsPrefixMap());
      // add prefixes from the collector's NS_MAP:
      prefixes.putAll(CatalogCollector.NS_MAP);
      // Prefixes start from the input model, then CatalogCollector.NS_MAP entries overwrite any
      // prefix with the same name, and prefixes the result never uses are dropped.
      ret.setNsPrefixes(prefixes);
      // remove unused namespaces:
      RdfUtil.removeUnusedNamespacePrefixes(ret);
    }
    return ret;
  }
}
