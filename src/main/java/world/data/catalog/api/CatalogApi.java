/*
 * HTTP client for the catalog API that builds each URL from the API base plus percent-encoded path
 * segments and sends requests synchronously, reading bodies as bytes. Every public method goes
 * through newRequest, which adds the bearer header, and send, which turns I/O failure and
 * interruption into CatalogApiException. Each method then checks the status code itself. Catalogs
 * travel as Turtle in both directions, and uploads are sent by PUT under the uploads path.
 */
package world.data.catalog.api;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;
import org.slf4j.LoggerFactory;

import world.data.catalog.collector.CatalogCollector;

/**
 * Client of the catalog API: checks a dataset, downloads a catalog file from it and uploads a
 * catalog file (and the log of the run) to it. Every request carries the API token as a bearer
 * token.
 */
@Slf4j
public class CatalogApi {

    // The agent's dataset that receives catalogs when no upload location is given.
    public static final String DEFAULT_CATALOGS_DATASET_ID = "catalogs";

    /**
     * Matches exactly one slash with non-empty text on both sides: "acme/sales" splits into owner
     * acme and dataset sales, while "a/b/c" or "/x" do not match and are used whole as a dataset
     * id.
     */
    private static final Pattern QUALIFIED_DATASET_PATTERN = Pattern.compile("^([^/]+)/([^/]+)$");

    /**
     * One client is reused for every request this instance makes.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();
    @Getter
    private final String apiBase;
    private final String apiToken;

    public CatalogApi(String apiHost, String apiToken) {
        this.apiBase = StringUtils.removeEnd(apiHost.contains("://") ? apiHost : "https://" + apiHost, "/");
        this.apiToken = apiToken;
    }

    /**
     * The location is "account/dataset", a dataset of the agent, or null for the agent's catalogs
     * dataset.
     */
    public void validateDatasetAvailability(String agent, String uploadLocation) {
        String owner = agent;
        // For agent acme, a null location checks acme/catalogs, "sales" checks acme/sales, and
        // "other/sales" checks other/sales whatever the agent is.
        String datasetId = uploadLocation == null ? DEFAULT_CATALOGS_DATASET_ID : uploadLocation;
        Matcher qualifiedDatasetMatcher = QUALIFIED_DATASET_PATTERN.matcher(datasetId);
        if (qualifiedDatasetMatcher.matches()) {
            owner = qualifiedDatasetMatcher.group(1);
            datasetId = qualifiedDatasetMatcher.group(2);
        }
        // Reached only with a null agent and an unqualified location, because a qualified location
        // always sets the owner.
        if (owner == null) {
            throw new CatalogApiException("No account given for dataset " + datasetId + "; specify it with --agent");
        }

        HttpResponse<byte[]> response = send(newRequest("datasets", owner, datasetId).GET());
        // The default client does not follow redirects, so a 3xx status also counts as
        // unavailable, as does 204.
        if (response.statusCode() != 200) {
            throw new CatalogApiException("Dataset " + owner + "/" + datasetId + " is not available: HTTP " + response.statusCode());
        }
    }

    public Model getCatalogFile(String agent, String fileName) {
        return getCatalogFile(agent, DEFAULT_CATALOGS_DATASET_ID, fileName);
    }

    /**
     * Returns null when the dataset has no such file.
     */
    public Model getCatalogFile(String owner, String datasetId, String fileName) {
        HttpResponse<byte[]> response = send(newRequest("file_download", owner, datasetId, fileName).GET());
        // Only 404 maps to null; statuses such as 403 or 500 throw below.
        if (response.statusCode() == 404) {
            log.warn("No file " + fileName + " in dataset " + owner + "/" + datasetId);
            return null;
        }
        if (response.statusCode() != 200) {
            throw new CatalogApiException("Download of " + fileName + " from " + owner + "/" + datasetId + " failed: HTTP " + response.statusCode());
        }
        Model model = ModelFactory.createDefaultModel();
        // Malformed Turtle in the body throws a Jena parse exception, not CatalogApiException.
        RDFDataMgr.read(model, new ByteArrayInputStream(response.body()), Lang.TURTLE);
        return model;
    }

    public void uploadCatalog(String agent, String site, Model model, String fileName,
            OutputStreamAppender<ILoggingEvent> appender) {
        uploadCatalog(agent, site, DEFAULT_CATALOGS_DATASET_ID, model, fileName, appender);
    }

    /**
     * Uploads the catalog as Turtle. With an appender, it is then stopped and detached and the log
     * it captured is uploaded beside the catalog as "<name>.log".
     */
    public void uploadCatalog(String owner, String site, String datasetId, Model model, String fileName,
            OutputStreamAppender<ILoggingEvent> appender) {
        ByteArrayOutputStream catalog = new ByteArrayOutputStream();
        RDFDataMgr.write(catalog, model, Lang.TURTLE);
        // The catalog is uploaded before the log is touched, so a failed catalog upload throws
        // while the appender is still attached and capturing.
        uploadFile(owner, datasetId, fileName, catalog.toByteArray());

        // The appender must write to a ByteArrayOutputStream, or the cast below throws
        // ClassCastException.
        if (appender != null) {
            // Stopping the appender drops its stream, so the stream is taken first.
            ByteArrayOutputStream runLog = (ByteArrayOutputStream) appender.getOutputStream();
            appender.stop();
            ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(Logger.ROOT_LOGGER_NAME).detachAppender(appender);
            // The log name drops a trailing ".dwec.ttl": "shop.dwec.ttl" gives "shop.log", while
            // "shop.ttl" gives "shop.ttl.log".
            uploadFile(owner, datasetId, StringUtils.removeEnd(fileName, ".dwec.ttl") + ".log", runLog.toByteArray());
        }

        // A null site falls back to CatalogCollector.DEFAULT_SITE in the logged view address.
        log.info("Uploaded catalog " + fileName + "; view it at https://" + (site == null ? CatalogCollector.DEFAULT_SITE : site)
                + "/" + owner + "/" + datasetId);
    }

    private void uploadFile(String owner, String datasetId, String fileName, byte[] content) {
        // The content is sent as raw bytes with a generic octet-stream type.
        HttpResponse<byte[]> response = send(newRequest("uploads", owner, datasetId, "files", fileName)
                .header("Content-Type", "application/octet-stream")
                .PUT(HttpRequest.BodyPublishers.ofByteArray(content)));
        // Integer division accepts any 2xx status: 201 and 204 both give 2.
        if (response.statusCode() / 100 != 2) {
            throw new CatalogApiException("Upload of " + fileName + " to " + owner + "/" + datasetId + " failed: HTTP " + response.statusCode());
        }
    }

    private HttpRequest.Builder newRequest(String... pathSegments) {
        StringBuilder url = new StringBuilder(apiBase);
        for (String segment : pathSegments) {
            // Each segment is encoded on its own: "a b/c" becomes "a%20b%2Fc", so a slash in a
            // name cannot add a path level.
            url.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        // URI.create throws IllegalArgumentException if the joined URL is not a valid URI.
        return HttpRequest.newBuilder(URI.create(url.toString())).header("Authorization", "Bearer " + apiToken);
    }

    private HttpResponse<byte[]> send(HttpRequest.Builder request) {
        HttpRequest httpRequest = request.build();
        try {
            // Blocks until the whole response body has been read into memory.
            return httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            // The message names the method and URI, and the original exception is kept as the
            // cause.
            throw new CatalogApiException("Request " + httpRequest.method() + " " + httpRequest.uri() + " failed: " + e, e);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for callers further up.
            Thread.currentThread().interrupt();
            throw new CatalogApiException("Request " + httpRequest.method() + " " + httpRequest.uri() + " was interrupted", e);
        }
    }
}
