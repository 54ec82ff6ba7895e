/*
 * Wraps the Salesforce REST, Tooling and Analytics endpoints for one host. Each method builds a
 * URL under the versioned data path and fetches JSON through the inherited getObject, together
 * with a supplier of bearer headers. That supplier is built once in the constructor and posts the
 * configured OAuth form to the token endpoint each time it is invoked. The two query methods
 * follow nextRecordsUrl until it runs out and collect every page. Responses passed through
 * processRawResponse have their API limit header logged before the base handling.
 */
package org.garvora.collectors.salesforce;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.collectors.AbstractApi;
import org.garvora.collectors.AbstractOauthApi;
import org.garvora.collectors.salesforce.model.SalesforceCustomFieldQueryMetadata;
import org.garvora.collectors.salesforce.model.SalesforceCustomFieldQueryResponse;
import org.garvora.collectors.salesforce.model.SalesforceDashboard;
import org.garvora.collectors.salesforce.model.SalesforceFieldQueryMetadata;
import org.garvora.collectors.salesforce.model.SalesforceFieldQueryResponse;
import org.garvora.collectors.salesforce.model.SalesforceObjectMetadata;
import org.garvora.collectors.salesforce.model.SalesforceReport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SalesforceApi extends AbstractOauthApi  {
    private static final Logger log = LoggerFactory.getLogger(SalesforceApi.class);

    /**
     * Fixes the REST API version used in every data URL built by getApiUrl.
     */
    private static final String API_VERSION_SLUG = "v61.0";
    private final Supplier<String> authenticationTokenSupplier;
    private final String salesforceHost;

    public SalesforceApi(Client client, Consumer<AbstractApi.ApiHealthCheck> serverErrorHandler, SalesforceCollectorConfig config, KosCollectorLogMessageHandler logMessageHandler) {
        super(client, serverErrorHandler, config.getMaxRetries(), config.getRetryDelay(), logMessageHandler);
        this.salesforceHost = config.getSalesforceHost();
        // getApiUrl reads salesforceHost, so the host must be assigned before this log line runs.
        log.info("Accessing Salesforce REST API at %s".formatted( getApiUrl()));
        // The supplier is created once, but each call to it requests a new token rather than
        // reusing one.
        this.authenticationTokenSupplier = createAuthenticationTokenSupplierFor(config);
    }

    public List<String> getObjectNames(){
        var response = getObject(getAuthenticationTokenSupplier(), getApiUrl() + "sobjects/", JsonNode.class);
        // path returns a missing node when sobjects is absent, and a missing node iterates as
        // empty, so such a response gives an empty list. JSON null elements become null entries in
        // the list.
        return StreamSupport.stream(response.path("sobjects").spliterator(), false)
            .filter(Objects::nonNull)
            .map(objectNode -> objectNode.isNull() ? null : objectNode.get("name").asText(null))
            .toList();
    }

    public SalesforceObjectMetadata describeObject(String name) {
        // Deserializes the describe response for one object straight into
        // SalesforceObjectMetadata.
        return getObject(getAuthenticationTokenSupplier(), getApiUrl() + "sobjects/%s/describe".formatted(name), SalesforceObjectMetadata.class);
    }

    public List<SalesforceFieldQueryMetadata> queryObjects(List<String> objectNames){
        // Wraps each name in single quotes and joins the results; for example, Account and Contact
        // give 'Account','Contact' for the IN clause.
        var inPart = String.join(",", objectNames.stream().map(
            objectName -> "'%s'".formatted(objectName)).toList());
        // Prefixes the parent-object columns with EntityDefinition., giving
        // EntityDefinition.DurableId,EntityDefinition.QualifiedApiName,EntityDefinition.Description.
        var objectFields = Stream.of("DurableId", "QualifiedApiName", "Description").map(field -> "EntityDefinition.%s".formatted(field)).collect(Collectors.joining(","));
        var fieldFields = String.join(",", "DurableId", "DeveloperName", "QualifiedApiName", "DataType", "Description", "ComplianceGroup", "SecurityClassification");

        // URL-encodes the whole SOQL text as UTF-8 so that spaces, quotes and commas survive
        // inside the q parameter.
        var query = URLEncoder.encode("select %s, %s from FieldDefinition Where EntityDefinition.QualifiedApiName in (%s)"
            .formatted(objectFields , fieldFields, inPart) , StandardCharsets.UTF_8);

        var url = getApiUrl() + "tooling/query/?q=%s".formatted(query);

        var response = getObject(getAuthenticationTokenSupplier(), url, SalesforceFieldQueryResponse.class);
        log.debug("Expecting %s total records from field query".formatted(response.getTotalSize()));
        var ret = new ArrayList<>(response.getRecords());
        var nextRecordsUrl = response.getNextRecordsUrl();
        // nextRecordsUrl is a path relative to the host, so the scheme and host are added in
        // front. Pages are fetched in order until a response has no next URL, and every record is
        // collected in ret.
        while(nextRecordsUrl != null){
            response = getObject(getAuthenticationTokenSupplier(), "https://%s".formatted(salesforceHost) + nextRecordsUrl, SalesforceFieldQueryResponse.class);
            ret.addAll(response.getRecords());

            nextRecordsUrl = response.getNextRecordsUrl();
        }
        log.debug("Field query returned %s total fields".formatted(ret.size()));
        return ret;
    }

    public List<SalesforceCustomFieldQueryMetadata> queryCustomFields(){
        // Unlike queryObjects, this reads CustomField across all objects with no filter, and pages
        // the same way.
        var query = "select EntityDefinition.QualifiedApiName, EntityDefinition.LastModifiedDate, EntityDefinition.LastModifiedBy.Name, DeveloperName, LastModifiedDate, LastModifiedBy.Name, inlineHelpText FROM CustomField";
        var url = getApiUrl() + "tooling/query/?q=%s".formatted(URLEncoder.encode(query, StandardCharsets.UTF_8));

        var response = getObject(getAuthenticationTokenSupplier(), url, SalesforceCustomFieldQueryResponse.class);
        log.debug("Expecting %s total records from custom field query".formatted(response.getTotalSize()));
        var ret = new ArrayList<>(response.getRecords());
        var nextRecordsUrl = response.getNextRecordsUrl();
        while(nextRecordsUrl != null){
            response = getObject(getAuthenticationTokenSupplier(), "https://%s".formatted(salesforceHost) + nextRecordsUrl, SalesforceCustomFieldQueryResponse.class);
            ret.addAll(response.getRecords());

            nextRecordsUrl = response.getNextRecordsUrl();
        }
        log.debug("Custom field query returned %s total fields".formatted(ret.size()));
        return ret;
    }

    public List<String> getDashboardIds() {
        var ret = new ArrayList<String>();
        var dashboardArray = getObject(getAuthenticationTokenSupplier(), getApiUrl() + "analytics/dashboards", JsonNode.class);
        // Only a top-level JSON array is accepted, and the id of each element is collected as
        // text. Any other shape logs a warning and yields an empty list.
        if(dashboardArray.isArray()){
            dashboardArray.forEach(child -> ret.add(child.get("id").asText()));
        }else{
            log.warn(logMessageHandler.handleWarningMessage("Unexpected response from Salesforce API to fetch dashboards. No dashboard information will be harvested."));
        }
        // Returned read-only, so callers cannot change the list of ids.
        return Collections.unmodifiableList(ret);
    }

    public SalesforceDashboard getDashboard(String id) {
        return getObject(getAuthenticationTokenSupplier(), getApiUrl() + "analytics/dashboards/%s/describe".formatted(id), SalesforceDashboard.class);
    }

    public List<String> getReportIds() {
        var ret = new ArrayList<String>();
        var dashboardArray = getObject(getAuthenticationTokenSupplier(), getApiUrl() + "analytics/reports", JsonNode.class);
        // Uses the same array check as for dashboards: any other shape gives an empty list and a
        // warning.
        if(dashboardArray.isArray()){
            dashboardArray.forEach(child -> ret.add(child.get("id").asText()));
        }else{
            log.warn(logMessageHandler.handleWarningMessage("Unexpected response from Salesforce API to fetch reports. No report information will be harvested."));
        }
        return Collections.unmodifiableList(ret);
    }

    public SalesforceReport getReport(String id) {
        return getObject(getAuthenticationTokenSupplier(), getApiUrl() + "analytics/reports/%s/describe".formatted(id), SalesforceReport.class);
    }

    @Override
    protected Response processRawResponse(Response response){
        // Logs the Sforce-Limit-Info header at debug level before the inherited processing, so API
        // usage can be traced for each response.
        log.debug("API limit info header: " + response.getHeaderString("Sforce-Limit-Info"));

        return super.processRawResponse(response);
    }

    private Supplier<String> createAuthenticationTokenSupplierFor(SalesforceCollectorConfig config){
        return () -> {
            // Built inside the lambda, so the host is read from the config each time a token is
            // requested.
            final String url = "https://%s/services/oauth2/token".formatted(config.getSalesforceHost());
            final Response response = client.target(url).request().header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_FORM_URLENCODED).post( Entity.form(config.getForm()));

            String token = null;

            final var warnMessage = "Error invoking Salesforce to authenticate. HTTP status: " + response.getStatus();
            // The body is read only when checkAndReportResponseError returns true. Otherwise token
            // stays null and the supplier returns null instead of a header.
            if ( checkAndReportResponseError( response, warnMessage, true ) ) {
                var jsonNode = response.readEntity(JsonNode.class);
                // The access_token field of the JSON body becomes the bearer header through
                // createBearerAuthHeader.
                token = jsonNode.get("access_token").asText();
            }
            return token == null ? null : createBearerAuthHeader(token);
        };
    }

    private String getApiUrl() {
        return "https://%s/services/data/%s/".formatted(salesforceHost, API_VERSION_SLUG);
    }

    @Override
    protected Supplier<String> getAuthenticationTokenSupplier() {
        return authenticationTokenSupplier;
    }
}
