/*
 * Reads items from a report server's REST API and turns the JSON into model objects.
 * configureClient builds the HTTP client. It sets up NTLM and Basic credentials, certificate
 * trust, a connection pool and retries, and that client is then passed to the constructor. Each
 * getter adds a resource path to the base URL and fetches it through the inherited getObject
 * methods. List responses are read from the "value" array, or from "Policies" for Policy, and
 * single-item getters return the first element or null. A failed parse is reported as a warning
 * event instead of being thrown, and the caller gets the items mapped so far.
 */
package org.garvora.collectors.ssrs.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import lombok.Builder;
import lombok.Data;

import org.apache.hc.client5.http.auth.AuthSchemeFactory;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.auth.BasicSchemeFactory;
import org.apache.hc.client5.http.impl.auth.NTLMSchemeFactory;
import org.apache.hc.client5.http.impl.auth.SystemDefaultCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;

import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.TimeValue;
import org.garvora.CollectorException;
import org.garvora.KosCollectorsTerms;
import org.garvora.collectors.ssrs.model.DataSource;
import org.garvora.collectors.ssrs.model.Dataset;
import org.garvora.collectors.ssrs.model.Folder;
import org.garvora.collectors.ssrs.model.Kpi;
import org.garvora.collectors.ssrs.model.LinkedReport;
import org.garvora.collectors.ssrs.model.Policy;
import org.garvora.collectors.ssrs.model.PowerBIReport;
import org.garvora.collectors.ssrs.model.Report;
import org.garvora.collectors.ssrs.model.ReportServerItem;
import org.garvora.collectors.ssrs.model.SystemInfo;
import org.garvora.events.EventReporter;
import org.garvora.events.KosCollectorEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSRSRestApi extends AbstractHttpClientApi {
    private static final Logger log = LoggerFactory.getLogger(SSRSRestApi.class);
    /**
     * One shared mapper serves both readValue (text to tree) and convertValue (tree node to model
     * class) for every request.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Used as a plain prefix with no separator added, so every path below starts with "/", e.g.
     * base + "/Folders/" + "42" gives base + "/Folders/42".
     */
    private final String apiBaseUrl;

    public SSRSRestApi(final CloseableHttpClient httpClient, final EventReporter eventReporter, final String apiBaseUrl) {
        super(httpClient, eventReporter);
        this.apiBaseUrl = apiBaseUrl;
    }

    public static CloseableHttpClient configureClient(
            final String username,
            final String password,
            final String apiBaseUrl,
            final int maxRetries,
            final long retryDelaySeconds) {
        DomainUser domainUser = extractDomainUser(username);
        try {
            NTCredentials ntlmCredentials =
                    new NTCredentials(
                            domainUser.username, password.toCharArray(), null, domainUser.domain);

            UsernamePasswordCredentials basicCredentials =
                    new UsernamePasswordCredentials(domainUser.username, password.toCharArray());

            SystemDefaultCredentialsProvider credsProvider = new SystemDefaultCredentialsProvider();
            // A scope with a null host and port -1 matches any host and any port, and both
            // credential sets are registered under that same scope in this order.
            credsProvider.setCredentials(new AuthScope(null, -1), basicCredentials);
            credsProvider.setCredentials(new AuthScope(null, -1), ntlmCredentials);

            // Only NTLM and Basic are in the default scheme registry, so these are the auth
            // challenges the client can answer.
            Registry<AuthSchemeFactory> authSchemes =
                    RegistryBuilder.<AuthSchemeFactory>create()
                            .register("NTLM", new NTLMSchemeFactory())
                            .register("Basic", new BasicSchemeFactory())
                            .build();

            // A null KeyStore with no trust strategy makes the context use the JVM's default trust
            // store, so server certificates are checked against it.
            SSLContext sslcontext =
                    SSLContexts.custom().loadTrustMaterial((KeyStore) null, null).build();

            HttpClientConnectionManager connectionManager =
                    PoolingHttpClientConnectionManagerBuilder.create()
                            .setSSLSocketFactory(
                                    SSLConnectionSocketFactoryBuilder.create()
                                            .setSslContext(sslcontext)
                                            .build())
                            .build();
            // A negative delay is clamped to zero (for example -5 becomes 0 seconds), and
            // maxRetries is passed on unchanged; evictExpiredConnections has the client close
            // expired pooled connections in the background.
            return HttpClients.custom()
                    .setDefaultAuthSchemeRegistry(authSchemes)
                    .setDefaultCredentialsProvider(credsProvider)
                    .setConnectionManager(connectionManager)
                    .setRetryStrategy(
                            new DefaultHttpRequestRetryStrategy(
                                    maxRetries,
                                    TimeValue.of(
                                            retryDelaySeconds < 0 ? 0 : retryDelaySeconds,
                                            TimeUnit.SECONDS)))
                    .evictExpiredConnections()
                    .build();

        } catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException e) {
            // The checked exceptions from building the SSL context are wrapped in the unchecked
            // CollectorException.
            throw new CollectorException("Failed to configure client for SSRS API", e);
        }
    }

    private static DomainUser extractDomainUser(String domainUser) {
        String[] parts = domainUser.split("\\\\");
        if (parts.length == 2) {
            log.info("Domain: {}, Username: {}", parts[0], parts[1]);
            return DomainUser.builder().domain(parts[0]).username(parts[1]).build();
        }
        throw new CollectorException(
                String.format(
                        "Invalid domain user format %s. Pass the username in the format '<domain>\\<user>'. ",
                        domainUser));
    }

    /**
     * The filter is appended right after "/Reports" with no separator, so it must supply its own
     * leading characters; an empty filter yields base + "/Reports".
     */
    public List<Report> getReports(String filter) {
        return getObjectListOfType(canonicalizePath(apiBaseUrl, "/Reports" + filter), Report.class);
    }

    /**
     * Here the filter is the whole path after the base, with no "/Reports" prefix, and the result
     * is the first element of the "value" array, or null when it is empty.
     */
    public Report getReport(String filter) {
        return getObjectOfType(canonicalizePath(apiBaseUrl, filter), Report.class);
    }

    public List<DataSource> getDataSourcesOfReport(String id) {
        return getObjectListOfType(
                canonicalizePath(apiBaseUrl, "/Reports/" + id + "/DataSources"), DataSource.class);
    }

    public List<Dataset> getSharedDatasetsOfReport(String id) {
        return getObjectListOfType(
                canonicalizePath(apiBaseUrl, "/Reports/" + id + "/SharedDataSets"), Dataset.class);
    }

    /**
     * Uses the one-argument getObject and returns the response as a string; "$value" is a literal
     * path segment, not a Java placeholder.
     */
    public String getReportContent(String id) {
        return getObject(
                canonicalizePath(apiBaseUrl, "/Reports/" + id + "/Content/$value"));
    }

    public List<LinkedReport> getLinkedReports(String filter) {
        return getObjectListOfType(
                canonicalizePath(apiBaseUrl, "/LinkedReports" + filter), LinkedReport.class);
    }

    public List<Kpi> getKpis(String filter) {
        return getObjectListOfType(canonicalizePath(apiBaseUrl, "/Kpis" + filter), Kpi.class);
    }

    public List<DataSource> getDataSources(String filter) {
        return getObjectListOfType(
                canonicalizePath(apiBaseUrl, "/DataSources" + filter), DataSource.class);
    }

    /**
     * Like getReport, the caller passes the full path after the base, and only the first matching
     * data source is returned.
     */
    public DataSource getDataSourceByPath(String filter) {
        return getObjectOfType(canonicalizePath(apiBaseUrl, filter), DataSource.class);
    }

    /**
     * Unlike the list getters, the response goes straight to the inherited typed getObject and is
     * not unwrapped from a "value" array.
     */
    public Folder getFolderById(String id) {
        return getObject(canonicalizePath(apiBaseUrl, "/Folders/" + id), Folder.class);
    }

    public Dataset getDatasetById(String id) {
        return getObject(canonicalizePath(apiBaseUrl, "/DataSets/" + id), Dataset.class);
    }

    public List<Dataset> getDatasets(String filter) {
        return getObjectListOfType(
                canonicalizePath(apiBaseUrl, "/DataSets" + filter), Dataset.class);
    }

    /**
     * Returns only the first data source listed for the dataset, or null when the "value" array is
     * empty.
     */
    public DataSource getDataSourcesOfDataset(String id) {
        return getObjectOfType(
                canonicalizePath(apiBaseUrl, "/DataSets/" + id + "/DataSources"),
                DataSource.class);
    }

    /**
     * Policy results are read from the "Policies" key, not "value", as chosen in
     * mapToResponseObject.
     */
    public List<Policy> getDatasetPolicies(String id) {
        return getObjectListOfType(
                canonicalizePath(apiBaseUrl, "/DataSets/" + id + "/Policies"), Policy.class);
    }

    public List<Policy> getDataSourcePolicies(String id) {
        return getObjectListOfType(
                canonicalizePath(apiBaseUrl, "/DataSources/" + id + "/Policies"), Policy.class);
    }

    public List<Policy> getReportPolicies(String id) {
        return getObjectListOfType(
                canonicalizePath(apiBaseUrl, "/reports/" + id + "/Policies"), Policy.class);
    }

    public List<Policy> getKpiPolicies(String id) {
        return getObjectListOfType(
                canonicalizePath(apiBaseUrl, "/kpis/" + id + "/Policies"), Policy.class);
    }

    public List<Policy> getLinkedReportPolicies(String id) {
        return getObjectListOfType(
                canonicalizePath(apiBaseUrl, "/LinkedReports/" + id + "/Policies"), Policy.class);
    }

    public List<Policy> getFolderPolicies(String id) {
        return getObjectListOfType(
                canonicalizePath(apiBaseUrl, "/Folders/" + id + "/Policies"), Policy.class);
    }

    public List<PowerBIReport> getPowerBIReports(String filter) {
        return getObjectListOfType(
                canonicalizePath(apiBaseUrl, "/PowerBIReports" + filter), PowerBIReport.class);
    }

    public List<Policy> getPowerBIReportPolicies(String id) {
        return getObjectListOfType(
                canonicalizePath(apiBaseUrl, "/PowerBIReports/" + id + "/Policies"), Policy.class);
    }

    public List<DataSource> getPowerBIDataSources(String id) {
        return getObjectListOfType(
                canonicalizePath(apiBaseUrl, "/PowerBIReports/" + id + "/DataSources"),
                DataSource.class);
    }

    /**
     * Workbooks have no dedicated model here, so they map to the generic ReportServerItem.
     */
    public List<ReportServerItem> getExcelWorkbooks(String filter) {
        return getObjectListOfType(
                canonicalizePath(apiBaseUrl, "/ExcelWorkbooks" + filter), ReportServerItem.class);
    }

    public List<Policy> getExcelWorkbookPolicies(String id) {
        return getObjectListOfType(
                canonicalizePath(apiBaseUrl, "/ExcelWorkbooks/" + id + "/Policies"),
                Policy.class);
    }

    public SystemInfo getSystemInfo() {
        return getObject(canonicalizePath(apiBaseUrl, "/System"), SystemInfo.class);
    }

    /**
     * The check is stored as a supplier, so the "/System" request runs only when the supplier is
     * called, not when the health check object is built.
     */
    @Override
    public ApiHealthCheck getApiHealthCheck() {
        Map<String, Supplier<CloseableHttpResponse>> healthChecks =
                Map.of(
                        "primary",
                        () -> getObjectResponse(canonicalizePath(apiBaseUrl, "/System")));
        return new ApiHealthCheck(healthChecks);
    }

    /**
     * The body is fetched as a String and parsed here, so a JSON error becomes a warning event and
     * an empty or partial list, not an exception.
     */
    private <T> List<T> getObjectListOfType(String url, Class<T> responseClass) {
        String response = getObject(url, String.class);
        return mapToResponseObject(response, responseClass);
    }

    /**
     * Example: a body with "value":[] maps to an empty list, so null is returned; a body with
     * three items returns the first.
     */
    private <T> T getObjectOfType(String url, Class<T> responseClass) {
        String response = getObject(url, String.class);
        List<T> responseData = mapToResponseObject(response, responseClass);
        return responseData.isEmpty() ? null : responseData.get(0);
    }

    /**
     * If the expected key is absent, get returns null and forEach throws a NullPointerException,
     * which the catch turns into a warning. Items converted before a failure stay in the list. If
     * the second of three items fails to convert, the caller gets a list of one.
     */
    private <T> List<T> mapToResponseObject(final String response, final Class<T> responseClass) {
        List<T> ret = new ArrayList<>();
        try {
            JsonNode responseObject = OBJECT_MAPPER.readValue(response, JsonNode.class);
            if (responseObject != null) {
                // Policy responses hold their items under "Policies", all other responses under "value".
                responseObject
                        .get(Policy.class.equals(responseClass) ? "Policies" : "value")
                        .forEach(
                                item ->
                                        ret.add(
                                                OBJECT_MAPPER.convertValue(
                                                        item,
                                                        responseClass))); // add all returned items
            }
        } catch (Exception exception) {
            // The whole response body goes into the event message, so large bodies make large
            // events.
            String message =
                    "Exception occurred while parsing the json response:" + response;
            eventReporter.reportEvent(
                    KosCollectorEvent.builder()
                            .level(
                                    KosCollectorsTerms.CollectorExecutionMessageLevelEnum.Warning)
                            .message(message)
                            .throwable(exception)
                            .build());
        }
        // The list is never null: on any failure it holds only the items mapped before the
        // exception.
        return ret;
    }

    /**
     * Plain concatenation with no encoding or slash handling; every caller passes the apiBaseUrl
     * field as the first argument.
     */
    private String canonicalizePath(String apiBaseUrl, String filterCondition) {
        return apiBaseUrl + filterCondition;
    }

    @Data
    @Builder
    private static class DomainUser {
        private final String domain;
        private final String username;
    }
}
