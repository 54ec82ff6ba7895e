/*
 * Drives one collector run. call is the entry point: makeCollector supplies a fresh collector, and
 * the subclass's getConfig turns the settings held here into the config passed to collect. Mixin
 * operations are found by reflection on picocli mixins annotated with KosCliMixin and run by
 * phase. A pre-collection operation that returns TRUE ends the run with exit code 0 before any
 * collector is made. catalogModel is set only by a run that is not a dry run, which lets
 * post-collection operations read it through getCatalogModel.
 */
package org.garvora.command;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.jena.query.QueryFactory;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;
import org.garvora.AbstractBaseKosCollector;
import org.garvora.BaseKosCollectorConfig;
import org.garvora.annotations.KosCliMixin;
import org.garvora.annotations.KosCliMixinOperation;
import org.garvora.annotations.KosCliMixinOperation.CollectionPhase;
import org.garvora.util.RdfUtil;
import org.garvora.util.SparqlUtil;

import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Spec;

import world.data.catalog.collector.CatalogCollector;

/**
 * Runs a collector: the pre-collection mixin operations, the collection, post-processing and
 * writing of the catalog file, then the post-collection mixin operations. The mixin operations
 * fill the settings below before the config is built.
 */
@Slf4j
@Getter
@Setter
public abstract class AbstractKosCollectorCommand<C extends BaseKosCollectorConfig, K extends AbstractBaseKosCollector<? extends C>>
        implements KosCollectorCommand<C>, Callable<Integer> {

    // Used when no --agent is given; IRIs of shared assets must not depend on the run.
    public static final String DEFAULT_CONTEXT = "default";

    /**
     * Starts as DEFAULT_CONTEXT and keeps that value unless a setter replaces it; config builders
     * such as SSRSCollectorCommand's read it through getContext.
     */
    private String context = DEFAULT_CONTEXT;
    private String iriBase;
    private String catalogName;
    /**
     * Must be set before call when the run is not a dry run, because call then writes to it
     * unconditionally.
     */
    private File outputLocation;
    /**
     * Optional; when it is null, postProcess returns the collected model untouched.
     */
    private File postProcessSparql;
    private boolean dryRun;
    private List<String> collectorMetadata;
    /**
     * It has no public setter; call assigns it after post-processing.
     */
    @Setter(AccessLevel.NONE)
    private Model catalogModel;

    /**
     * Injected by picocli. If the command is built without picocli the field stays null, and then
     * no mixin operation runs in either phase.
     */
    @Spec
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private CommandSpec commandSpec;

    /**
     * Called once per run, after the pre-collection operations.
     */
    protected abstract K makeCollector();

    @Override
    @SuppressWarnings("unchecked")
    public Integer call() throws Exception {
        // An early TRUE skips collection, file output and post-collection operations, and the run
        // still exits with 0.
        if (runMixinOperations(CollectionPhase.PRE_COLLECTION)) {
            return 0;
        }

        // Order matters here: the collector is made, getConfig builds the config, collect runs,
        // and the collector's own catalog model is read back below.
        K collector = makeCollector();
        ((AbstractBaseKosCollector<C>) collector).collect(getConfig());

        // A dry run skips post-processing, file output and post-collection operations, so
        // catalogModel stays null.
        if (!dryRun) {
            // Assigned before the post-collection phase, so mixins calling getCatalogModel see the
            // post-processed model.
            catalogModel = postProcess(collector.getCatalogModel());
            // Try-with-resources closes the stream even when the write throws; FileOutputStream
            // replaces any existing file at that location.
            try (OutputStream out = new FileOutputStream(outputLocation)) {
                RDFDataMgr.write(out, catalogModel, Lang.TURTLE);
            }
            log.info("Catalog written to " + outputLocation.getAbsolutePath());

            // The result is ignored here, so a TRUE from a post-collection operation changes
            // neither the remaining flow nor the exit code.
            runMixinOperations(CollectionPhase.POST_COLLECTION);
        }
        return 0;
    }

    /**
     * Calls the operations of this command's KOS CLI mixins for the phase, lowest priority first.
     * Returns true when one of them returned TRUE, meaning it already handled the run.
     */
    private boolean runMixinOperations(CollectionPhase phase) throws Exception {
        // Local record that pairs a mixin instance with its annotated method, so the operations
        // can be sorted before any of them is invoked.
        record Operation(Object mixin, Method method, int priority) {}

        List<Operation> operations = new ArrayList<>();
        // Without a spec the list stays empty and the method returns false.
        if (commandSpec != null) {
            for (CommandSpec mixinSpec : commandSpec.mixins().values()) {
                Object mixin = mixinSpec.userObject();
                if (mixin != null && mixin.getClass().isAnnotationPresent(KosCliMixin.class)) {
                    // getMethods lists only public methods, inherited ones included, so an
                    // annotated non-public method is never found.
                    for (Method method : mixin.getClass().getMethods()) {
                        KosCliMixinOperation operation = method.getAnnotation(KosCliMixinOperation.class);
                        if (operation != null && operation.executeAt() == phase) {
                            operations.add(new Operation(mixin, method, operation.priority()));
                        }
                    }
                }
            }
        }
        // List.sort is stable, so equal priorities keep discovery order; for example, priorities
        // 10, 0 and 10 run as 0, then the first 10, then the second 10.
        operations.sort(Comparator.comparingInt(Operation::priority));

        for (Operation operation : operations) {
            Object result;
            try {
                // Invoked with no arguments, so an operation must take no parameters; an operation
                // that takes parameters makes invoke throw IllegalArgumentException.
                result = operation.method().invoke(operation.mixin());
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper, so call propagates the operation's own
                // exception; any other cause is rethrown as an Error.
                if (e.getCause() instanceof Exception cause) {
                    throw cause;
                }
                throw (Error) e.getCause();
            }
            // Only Boolean TRUE stops the loop; void methods yield null and continue. Operations
            // after the one that stops do not run.
            if (Boolean.TRUE.equals(result)) {
                return true;
            }
        }
        return false;
    }

    private Model postProcess(Model model) throws IOException {
        Model ret = model;
        if (postProcessSparql != null) {
            log.info("Post-processing catalog graph with sparql query at " + postProcessSparql);
            // The whole query file is read as UTF-8 text and parsed as SPARQL; the result model
            // replaces the collected one.
            ret = SparqlUtil.executeSparqlQuery(QueryFactory.create(Files.readString(postProcessSparql.toPath())), model);

            // Prefixes of the collected model come first, and putAll lets CatalogCollector.NS_MAP
            // win wherever both map the same prefix.
            final Map<String, String> prefixes = new HashMap<>(model.getNsPrefixMap());
            prefixes.putAll(CatalogCollector.NS_MAP);
            ret.setNsPrefixes(prefixes);
            RdfUtil.removeUnusedNamespacePrefixes(ret);
        }
        return ret;
    }
}
