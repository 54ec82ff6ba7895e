/*
 * Catalogs a Reporting Services server into an RDF catalog model. It builds a REST client from the
 * config, checks the server's health and reads the server host from system info. It then pages
 * through linked reports, reports, data sources, datasets and KPIs. Each item becomes a generated
 * resource keyed by host and item id, with shared properties, its folder chain, access policies
 * and data lineage: reports to datasets and data sources, datasets to data sources, and KPIs to
 * goal datasets. The ssrsRestApi field and catalogModel are shared by the helpers, and a graph
 * lookup on localId lets each catalog helper add an item's properties once and only regenerate its
 * handle on later visits. Report definitions are parsed as XML to find integrated datasets and the
 * data source names their queries use.
 */
package org.garvora.collectors.ssrs;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.jena.datatypes.xsd.XSDDateTime;
import org.apache.jena.graph.Node;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.vocabulary.RDF;
import org.garvora.AbstractCoreKosCollector;
import org.garvora.CatalogIriMint;
import org.garvora.CollectorException;
import org.garvora.KosCollectorsTerms;
import org.garvora.KosTerms;
import org.garvora.SSRSKosTerms;
import org.garvora.collectors.ssrs.api.AbstractHttpClientApi;
import org.garvora.collectors.ssrs.api.SSRSRestApi;
import org.garvora.collectors.ssrs.model.CatalogItemType;
import org.garvora.collectors.ssrs.model.DataSource;
import org.garvora.collectors.ssrs.model.Dataset;
import org.garvora.collectors.ssrs.model.Folder;
import org.garvora.collectors.ssrs.model.Kpi;
import org.garvora.collectors.ssrs.model.LinkedReport;
import org.garvora.collectors.ssrs.model.Policy;
import org.garvora.collectors.ssrs.model.Report;
import org.garvora.collectors.ssrs.model.SSRSCommonResource;
import org.garvora.collectors.ssrs.model.SystemInfo;
import org.garvora.events.EventReporter;
import org.garvora.events.KosCollectorEvent;
import org.garvora.ssrs.SsrsDataSource;
import org.garvora.ssrs.SsrsDataset;
import org.garvora.ssrs.SsrsFolder;
import org.garvora.ssrs.SsrsKpiReport;
import org.garvora.ssrs.SsrsLinkedReport;
import org.garvora.ssrs.SsrsReferenceDataSource;
import org.garvora.ssrs.SsrsReferenceDataset;
import org.garvora.ssrs.SsrsReport;
import org.garvora.ssrs.SsrsResource;
import org.garvora.util.KosCollectorUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SQL Server Reporting Services (SSRS) Collector - implements support for extracting catalog information from SSRS Server Instance
 */
public class SSRSCollector extends AbstractCoreKosCollector<SSRSCollectorConfig> {
    private static final Logger log = LoggerFactory.getLogger(SSRSCollector.class);
    /**
     * Returned by getCollectorName and getCollectorCategory; the name also prefixes the dry-run
     * success and failure messages.
     */
    static final String COLLECTOR_NAME = "SSRS";
    static final String COLLECTOR_CATEGORY = "SSRS";
    /**
     * Page size used when the config gives no pagination limit or gives zero.
     */
    static final int DEFAULT_PAGINATION_LIMIT = 200;
    /**
     * Upper bound on $top; a configured value at or above it is replaced by it, with a
     * configuration warning.
     */
    private static final int MAX_PAGINATION_LIMIT = 2000;
    /**
     * Shared REST client, replaced at the start of both dryRun and collectDetail; most helpers
     * below call it, so they can only run after one of those two has set it.
     */
    protected SSRSRestApi ssrsRestApi;

    /**
     * @see AbstractCoreKosCollector#dryRun(AbstractKosCollectorConfig)
     */
    @Override
    protected void dryRun(SSRSCollectorConfig config) {
        // initialize RestApi instance
        ssrsRestApi = new SSRSRestApi(
                SSRSRestApi.configureClient(config.getUsername(),
                        config.getPassword(),
                        config.getBaseUrl(),
                        config.getMaxRetries(),
                        config.getRetryDelay()),
                getEventReporter(),
                config.getBaseUrl());

        // get the api health check object
        AbstractHttpClientApi.ApiHealthCheck apiHealthCheck = ssrsRestApi.getApiHealthCheck();
        // perform the health check for API response
        try {
            // A CollectorException from the health check is rethrown with the collector name in
            // front, so it reads as a dry-run failure; only the message of the original is carried
            // over.
            ssrsRestApi.runHealthCheck(apiHealthCheck);
        } catch (CollectorException e) {
            throw new CollectorException(this.getCollectorName() + " collector dry run failed. Reason: " + e.getMessage());
        }

        // get the response object for health check
        CloseableHttpResponse responseForHealthCheck = apiHealthCheck.getResponseForHealthCheck("primary");
        // check whether health check is successful or not
        if (responseForHealthCheck != null && "OK".equals(responseForHealthCheck.getReasonPhrase())) {
            // Success needs a response recorded under the key "primary" whose reason phrase is
            // exactly "OK"; a missing response or any other phrase goes to the failure branch.
            reportInfo(this.getCollectorName() + " collector dry run successful.");
        } else {
            // The failure message shows the reason phrase when a response exists, and otherwise
            // names the base URL that gave none.
            throw new CollectorException(this.getCollectorName() + " collector dry run failed. Status: " + (responseForHealthCheck != null ? responseForHealthCheck.getReasonPhrase() : "no response from " + config.getBaseUrl()));
        }
    }

    /**
     * @see AbstractCoreKosCollector#collectDetail(AbstractKosCollectorConfig, CatalogIriMint)
     */
    @Override
    protected void collectDetail(SSRSCollectorConfig config, CatalogIriMint catalogIriMint) {
        // Prefixes are registered before anything is added, so the serialized model uses them for
        // the terms written below.
        catalogModel.setNsPrefixes(SSRSKosTerms.CANONICAL_NS_MAP);

        // initialize API object
        ssrsRestApi = new SSRSRestApi(
                SSRSRestApi.configureClient(config.getUsername(),
                        config.getPassword(),
                        config.getBaseUrl(),
                        config.getMaxRetries(),
                        config.getRetryDelay()),
                getEventReporter(),
                config.getBaseUrl());

        // runs a health check before further processing
        ssrsRestApi.runHealthCheck(ssrsRestApi.getApiHealthCheck());


        // get the SSRS Server Name
        Optional<String> reportServerName = getReportServerName();

        // With no host name nothing is cataloged, and getReportServerName has already reported a
        // warning. The host is part of every generated id, so it must be known before any item is
        // generated. Linked reports go first: each pulls in its base report, and the later report
        // pass finds that report's localId and only regenerates its handle.
        if (reportServerName != null && reportServerName.isPresent()) {
            // initialize generator object
            SSRSKosTerms.StatefulGenerator generator = SSRSKosTerms.statefulGenerator(catalogModel, config.getIriBase());

            // retrieving Linked Reports
            catalogCommonResources(config, generator, ssrsRestApi::getLinkedReports, reportServerName.get());

            // retrieving Reports
            catalogCommonResources(config, generator, ssrsRestApi::getReports, reportServerName.get());

            // retrieving Shared and Integrated Datasources
            catalogCommonResources(config, generator, ssrsRestApi::getDataSources, reportServerName.get());

            // retrieving Shared and Integrated Datasets
            catalogCommonResources(config, generator, ssrsRestApi::getDatasets, reportServerName.get());

            // retrieving KPIs
            catalogCommonResources(config, generator, ssrsRestApi::getKpis, reportServerName.get());

        }
    }

    /**
     * Retrieves the System Information from the SSRS Instance
     *
     * @return host name of the SSRS Server
     */
    protected Optional<String> getReportServerName() {
        // Get the system information for the SSRS Instance
        Optional<SystemInfo> systemInfo = Optional.ofNullable(ssrsRestApi.getSystemInfo());

        if (systemInfo.isPresent()) {
            return Optional.ofNullable(systemInfo.get().getReportServerAbsoluteUrl().toLowerCase().split("/")[2]);
        }
        // An empty result makes collectDetail skip all cataloging; this warning is the only trace
        // of it.
        reportWarning("No SSRS system information is available. Unable to catalog SSRS instance.");
        return Optional.empty();
    }

    /**
     * utility method to construct query string for paginating API call with offset
     *
     * @param paginationLimit
     * @param offset
     * @return
     */
    private static String makeFilter(int paginationLimit, int offset) {
        // Builds the OData $top/$skip paging options; for a limit of 200 and an offset of 400 it
        // yields ?$top=200&$skip=400.
        return "?$top=" + paginationLimit + "&$skip=" + offset;
    }

    /**
     * computes the pagination limit
     *
     * @param config
     * @param eventReporter
     * @return
     */
    private static int getPaginationLimit(SSRSCollectorConfig config, EventReporter eventReporter) {
        // A null or zero config value keeps the default of 200. Values from 1 to 1999 are used as
        // given, and 2000 or more become 2000 with a warning, so 5000 gives 2000.
        int ssrsPaginationLimit = DEFAULT_PAGINATION_LIMIT;
        Integer configuredPaginationLimit = config.getPaginationLimit();
        if (configuredPaginationLimit != null && configuredPaginationLimit != 0) {
            // the pagination limit query parameter ($top) is capped at 2000
            if (configuredPaginationLimit >= MAX_PAGINATION_LIMIT) {
                ssrsPaginationLimit = MAX_PAGINATION_LIMIT;
                // The warning goes through the passed reporter because this method is static and
                // has no instance to report through.
                eventReporter.reportEvent(KosCollectorEvent.builder()
                        .level(KosCollectorsTerms.CollectorExecutionMessageLevelEnum.Warning)
                        .type(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration)
                        .source(SSRSCollector.class)
                        .message("The maximum value for the pagination limit is set to 2000, overriding configured value of " + configuredPaginationLimit)
                        .build());
            } else {
                ssrsPaginationLimit = configuredPaginationLimit;
            }
        }
        return ssrsPaginationLimit;
    }

    /**
     * utility method to retrieves common resources with pagination logic
     *
     * @param config
     * @param generator
     * @param apiMethod
     * @param reportServerName
     */
    protected void catalogCommonResources(SSRSCollectorConfig config, SSRSKosTerms.StatefulGenerator generator, FilteredResourceApiMethod<String, List<? extends SSRSCommonResource>> apiMethod, String reportServerName) {
        // fetch pagination limit for paginating responses from REST API calls
        int paginationLimit = getPaginationLimit(config, getEventReporter());
        // Counts the items already requested and steps by the page size.
        int resourceOffset = 0;

        // The first page is fetched before the loop and each later page at the end of the loop
        // body; the loop stops on the first empty page. With 450 items and a limit of 200, the
        // calls use $skip 0, 200, 400 and 600, and the last returns nothing. The API method has to
        // return an empty list rather than null to end paging.
        List<? extends SSRSCommonResource> ssrsResources = apiMethod.apply(makeFilter(paginationLimit, resourceOffset));

        while (!ssrsResources.isEmpty()) {
            ssrsResources.forEach(ssrsResource -> {
                // Dispatch is on each item's reported type, not on which API method produced the
                // page, and each case casts to the model class for that type.
                switch (ssrsResource.getType()) {
                    // retrieves linked reports from SSRS Server Instance
                    case LinkedReport:
                        LinkedReport lReport = (LinkedReport) ssrsResource;
                        catalogLinkedReport(config, generator, lReport, reportServerName);
                        break;
                    case Report:
                        Report report = (Report) ssrsResource;
                        catalogReport(config, generator, report, reportServerName);
                        break;
                    // retrieve shared and integrated datasets
                    case DataSet:
                        Dataset dataset = (Dataset) ssrsResource;
                        catalogDataset(config, generator, dataset, reportServerName);
                        break;
                    case DataSource:
                        DataSource dataSource = (DataSource) ssrsResource;
                        catalogDataSource(config, generator, dataSource, reportServerName);
                        break;
                    case Kpi:
                        Kpi kpiResource = (Kpi) ssrsResource;
                        catalogKpi(config, generator, kpiResource, reportServerName);
                        break;
                    default:
                        // Types with no case here go to an overridable hook.
                        catalogAdditionalResources(config, generator, ssrsResource, reportServerName);
                }
            });
            // The offset advances by the page size, not by the count returned; a short page is
            // therefore still followed by one more request, which comes back empty.
            resourceOffset += paginationLimit;
            ssrsResources = apiMethod.apply(makeFilter(paginationLimit, resourceOffset));
        }
    }

    /**
     * Hook for types the switch does not handle; this version only warns with the item's class and
     * id and adds nothing to the model.
     */
    protected void catalogAdditionalResources(SSRSCollectorConfig config, SSRSKosTerms.StatefulGenerator generator, SSRSCommonResource ssrsResource, String reportServerName) {
        reportWarning("Unknown class type found for SSRS resource " + ssrsResource.getClass() + " encountered for for resource with id " + ssrsResource.getId());
    }

    /**
     * utility method for cataloging all the linked reports from SSRS Server Instance
     *
     * @param config
     * @param generator
     * @param linkedReport
     * @param reportServerName
     */
    private void catalogLinkedReport(SSRSCollectorConfig config, SSRSKosTerms.StatefulGenerator generator, LinkedReport linkedReport, String reportServerName) {
        // only add resources to catalog model which are already not cataloged in its graph
        if (!catalogModel.getGraph().contains(Node.ANY, KosTerms.localId.asNode(), ResourceFactory.createStringLiteral(linkedReport.getId()).asNode())) {
            // The test above compares against the raw server id, the same value
            // addCommonResourceProperties passes to localId, while the resource IRI is built from
            // the host-prefixed id.
            reportStatusInfo("Cataloging Linked Report: " + linkedReport.getName());
            // For host srv01 and id abc this gives srv01::abc.
            String linkedReportId = getResourceId(linkedReport.getId(), reportServerName);
            SsrsLinkedReport ssrsLinkedReport = generator.generateSsrsLinkedReport(config.getContext(), config.getSubContext(), linkedReportId);

            // Adds the shared properties, localId included, and links the resource into this run's
            // catalog.
            addCommonResourceProperties(linkedReport, ssrsLinkedReport);

            // get the original report from which the linked report has been made
            String query = "$filter=Path+eq+'%s'".formatted(KosCollectorUtil.getUrlEncodedString(linkedReport.getLink()));
            // The base report is found by path: the linked report's link is URL-encoded into an
            // OData filter on Path. catalogReport returns null when no report comes back;
            // otherwise it catalogs the report or regenerates its handle if it is already
            // cataloged.
            Report report = ssrsRestApi.getReport("/Reports?%s".formatted(query));
            SsrsReport ssrsReport = catalogReport(config, generator, report, reportServerName);

            // add linked report to parameterizes report in catalog
            ssrsLinkedReport.parameterizesReport(ssrsReport);

            // fetch the folder data and catalog
            Folder folder = ssrsRestApi.getFolderById(linkedReport.getParentFolderId());
            // modelFolder returns null when no folder comes back, so the containment link is only
            // added when a folder exists.
            SsrsFolder ssrsFolder = modelFolder(config, generator, folder, reportServerName);
            if (ssrsFolder != null) {
                ssrsFolder.containsResource(ssrsLinkedReport).emit();
            }
            // adds the current resource's policies in the catalog
            addPoliciesToResource(ssrsLinkedReport, linkedReport.getId(), linkedReport.getType());
            ssrsLinkedReport.emit();

        }
    }

    /**
     * utility method to add properties for catalog model
     *
     * @param ssrsCommonResource
     * @param ssrsResource
     */
    protected void addCommonResourceProperties(SSRSCommonResource ssrsCommonResource, SsrsResource ssrsResource) {
        // A null title makes the resource take the item's name as its title.
        addCommonResourceProperties(ssrsCommonResource, ssrsResource, null);
    }

    /**
     * utility method to add properties for catalog model
     *
     * @param ssrsCommonResource
     * @param ssrsResource
     * @param title
     */
    protected void addCommonResourceProperties(SSRSCommonResource ssrsCommonResource, SsrsResource ssrsResource, String title) {
        // create the Agent resources for create and modification properties
        Resource createdByResource = catalogModel.createResource();
        // Each call creates two new blank Agent nodes, one for the creator and one for the last
        // modifier, titled with the user names. They are made per item, not looked up, so one user
        // can appear as many Agent nodes.
        addNullableStringLiteralToModel(createdByResource, KosTerms.title, ssrsCommonResource.getCreatedBy());
        catalogModel.add(createdByResource, RDF.type, KosTerms.Agent);

        Resource lastModifiedByResource = catalogModel.createResource();
        addNullableStringLiteralToModel(lastModifiedByResource, KosTerms.title, ssrsCommonResource.getModifiedBy());
        catalogModel.add(lastModifiedByResource, RDF.type, KosTerms.Agent);


        // Content type, path, hidden flag and size are copied from the server record as reported.
        ssrsResource.contentType(ssrsCommonResource.getContentType())
                .itemPath(ssrsCommonResource.getPath())
                .isHidden(ssrsCommonResource.isHidden())
                .itemSize(ssrsCommonResource.getSize());

        // Dates are parsed as ISO instants and stored as UTC calendars, so text that Instant.parse
        // cannot read throws DateTimeParseException out of this method. The title falls back to
        // the name when the given title is blank; reports pass their path, and integrated items
        // pass path/name.
        ssrsResource.created(new XSDDateTime(getCalendarFromXmlDateTime(ssrsCommonResource.getCreatedDate())))
                .lastModified(new XSDDateTime(getCalendarFromXmlDateTime(ssrsCommonResource.getModifiedDate())))
                .title(StringUtils.isNotBlank(title) ? title : ssrsCommonResource.getName())
                .description(ssrsCommonResource.getDescription())
                .localId(ssrsCommonResource.getId())
                .createdBy(createdByResource)
                .lastModifiedBy(lastModifiedByResource);

        // Links the item to the catalog and collector resources of this run.
        ssrsResource.addToCatalog(getCatalogResource(), getCollectorResource()).emit();


    }

    /**
     * utility method to convert xml request's date and time to Calende's Object
     *
     * @param xmlDateTime
     * @return
     */
    private static GregorianCalendar getCalendarFromXmlDateTime(String xmlDateTime) {
        // The instant is viewed at offset zero, so the calendar's fields are the UTC ones whatever
        // offset the string carried.
        return GregorianCalendar.from(Instant.parse(xmlDateTime).atZone(ZoneOffset.UTC));
    }

    /**
     * utility method for cataloging reports
     *
     * @param config
     * @param generator
     * @param report
     * @param reportServerName
     * @return
     */
    private SsrsReport catalogReport(SSRSCollectorConfig config, SSRSKosTerms.StatefulGenerator generator, Report report, String reportServerName) {
        // Returns null only for a null report; otherwise it returns a handle whether or not the
        // report was cataloged earlier.
        SsrsReport ssrsReport = null;
        if (report != null) {
            // get formatted resource id
            String reportId = getResourceId(report.getId(), reportServerName);

            // On the first visit the report is fully cataloged. When this raw id is already
            // present as a localId, only the handle is regenerated from the same host-prefixed id,
            // so callers can still link to it.
            if (!catalogModel.getGraph().contains(Node.ANY, KosTerms.localId.asNode(), ResourceFactory.createStringLiteral(report.getId()).asNode())) {
                reportStatusInfo("Cataloging Report: " + report.getName());
                ssrsReport = generator.generateSsrsReport(config.getContext(), config.getSubContext(), reportId);
                // Filled by catalogReportsDataSources with keys such as r1/DataSource/Main and
                // read by catalogReportDatasets, so data sources must be processed before datasets
                // for integrated datasets to find their sources.
                Map<String, DataSource> dataSourcesRegistry = new HashMap<>();

                // Reports use their path as title, not their name.
                addCommonResourceProperties(report, ssrsReport, report.getPath());

                // The web portal link uses the path type "report"; see getExternalUrl for how it
                // is assembled.
                ssrsReport.externalUrl(getExternalUrl(config, report, "report"));

                // catalog the data sources used by this report
                catalogReportsDataSources(config, generator, report, ssrsReport, dataSourcesRegistry, reportServerName);

                // catalog the associated shared/integrated datasets
                catalogReportDatasets(config, generator, report, ssrsReport, dataSourcesRegistry, reportServerName);

                //retrieve the folder info
                Folder folder = ssrsRestApi.getFolderById(report.getParentFolderId());
                // The containing folder, and its parents, are cataloged on demand here.
                SsrsFolder ssrsFolder = modelFolder(config, generator, folder, reportServerName);
                if (ssrsFolder != null) {
                    ssrsFolder.containsResource(ssrsReport).emit();
                }
                // adds the current resource's policies in the catalog
                addPoliciesToResource(ssrsReport, report.getId(), report.getType());
            } else {
                ssrsReport = generator.generateSsrsReport(config.getContext(), config.getSubContext(), reportId);
            }
            ssrsReport.emit();
        }
        return ssrsReport;
    }

    protected URI getExternalUrl(SSRSCollectorConfig config, SSRSCommonResource ssrsCommonResource, String uriPathType) {
        // gets the host name like http://localhost from config's baseUrl
        int index = config.getBaseUrl().toLowerCase().indexOf("/reports");

        // splits the report's path to form a url
        String[] reportPath = ssrsCommonResource.getPath().split("/");

        //form the url of the resource and set as external resource to the model
        StringBuilder reportUrl = new StringBuilder(config.getBaseUrl().substring(0, index) + "/Reports/" + uriPathType);

        // Splitting on '/' leaves an empty first piece for the leading slash, and one for any
        // doubled slash; these are skipped so no empty segment appears.
        for (String partPath : reportPath) {
            if (!partPath.isEmpty()) {
                reportUrl.append("/").append(KosCollectorUtil.getUrlEncodedString(partPath));
            }
        }
        return URI.create(reportUrl.toString());
    }


    /**
     * utility method to retrieve associated datasets with the report
     *
     * @param config
     * @param generator
     * @param report
     * @param reportResource
     * @param dataSourcesRegistry
     * @param reportServerName
     */
    private void catalogReportDatasets(SSRSCollectorConfig config, SSRSKosTerms.StatefulGenerator generator, Report report, SsrsReport reportResource, Map<String, DataSource> dataSourcesRegistry, String reportServerName) {
        // Shared datasets are requested only when the report says it has any, while the report
        // definition is always fetched and parsed for integrated ones.
        if (report != null) {
            // retrieve the Shared datasets associated with the currnet report resource
            if (report.getHasSharedDatasets()) {
                // Each listed dataset is fetched again by id so the full server record is
                // cataloged; the listing entry keeps the name the report uses for it.
                List<Dataset> sharedDatasetsOfReport = ssrsRestApi.getSharedDatasetsOfReport(report.getId());
                sharedDatasetsOfReport.forEach(datasetOfReport -> {
                    // fetch the datasets associated with the report
                    Dataset dataset = ssrsRestApi.getDatasetById(datasetOfReport.getId());
                    SsrsDataset ssrsDataset = catalogDataset(config, generator, dataset, reportServerName);

                    // When the name inside the report differs from the dataset's own name, a
                    // reference dataset is placed between the report and the dataset; otherwise
                    // the report points straight at the dataset.
                    if (dataset != null && !dataset.getName().equals(datasetOfReport.getName())) {

                        // The key is host, report id and local name, e.g.
                        // srv01::r1::ReferenceDataset/Orders. It already holds the host, so it
                        // does not go through getResourceId, and the same full string is the
                        // localId.
                        String referenceDatasetId = reportServerName + "::" + report.getId() + "::" + "ReferenceDataset/" + datasetOfReport.getName();
                        SsrsReferenceDataset ssrsReferenceDataset = generator.generateSsrsReferenceDataset(config.getContext(), config.getSubContext(), referenceDatasetId);
                        ssrsReferenceDataset.title(datasetOfReport.getName())
                                .localId(referenceDatasetId);
                        ssrsReferenceDataset.linkedToOriginalDataset(ssrsDataset);
                        // catalog the shared datasets associate with reports
                        reportResource.usesDataFrom(ssrsReferenceDataset);
                        ssrsReferenceDataset.addToCatalog(getCatalogResource(), getCollectorResource()).emit();

                    } else {
                        reportResource.usesDataFrom(ssrsDataset);

                    }
                });
            }

            // retrieve the Integrated datasets associated with the currnet report resource
            String response = ssrsRestApi.getReportContent(report.getId());
            // Maps each dataset name in the definition to the data source name its query uses; a
            // parse failure only yields a warning and a partial or empty map.
            Map<String, String> datasetDataSourceMap = parseXmlResponse(response, getEventReporter());
            datasetDataSourceMap.forEach((datasetName, dataSourceName) -> {
                        // Integrated datasets have no server id, so one is made from the report
                        // id, the word DataSet, the report path and the dataset name, e.g.
                        // r1::DataSet::/Sales/Q1/Orders, which getResourceId then prefixes with
                        // the host.
                        String integratedDatasetId = report.getId() + "::" + "DataSet" + "::" + report.getPath() + "/" + datasetName;

                        //creating a dataset object for retrieving the integrated dataset
                        Dataset integratedDataset = new Dataset();
                        // The built dataset takes its description, creator, modifier, dates and
                        // parent folder from the report, so these match the report's.
                        integratedDataset.setName(datasetName);
                        integratedDataset.setId(integratedDatasetId);
                        integratedDataset.setPath(report.getPath());
                        integratedDataset.setDescription(report.getDescription());
                        integratedDataset.setCreatedBy(report.getCreatedBy());
                        integratedDataset.setCreatedDate(report.getCreatedDate());
                        integratedDataset.setModifiedBy(report.getModifiedBy());
                        integratedDataset.setModifiedDate(report.getModifiedDate());
                        integratedDataset.setParentFolderId(report.getParentFolderId());
                        SsrsDataset ssrsDataset;
                        ssrsDataset = catalogDataset(config, generator, integratedDataset, reportServerName);

                        // Same key form that catalogReportsDataSources stored, e.g.
                        // r1/DataSource/Main. A data source link appears only when that method
                        // found a source under this name.
                        String integratedAndSharedDataSourceIdentifier = report.getId() + "/" + "DataSource" + "/" + dataSourceName;
                        if (ssrsDataset != null && dataSourcesRegistry.get(integratedAndSharedDataSourceIdentifier) != null) {
                            DataSource dataSource = dataSourcesRegistry.get(integratedAndSharedDataSourceIdentifier);
                            SsrsDataSource ssrsDataSource = catalogDataSource(config, generator, dataSource, reportServerName);
                            // When the report's local name differs from the data source's own
                            // name, a reference data source sits between them, and the report also
                            // uses that reference directly.
                            if (!dataSource.getName().equals(dataSourceName)) {
                                SsrsReferenceDataSource ssrsReferenceDataSource = modelReferencedDataSource(config, generator, report.getId(), reportServerName, dataSourceName, ssrsDataSource);
                                reportResource.usesDataFrom(ssrsReferenceDataSource);
                                ssrsDataset.sourcedDataFrom(ssrsReferenceDataSource);
                            } else {
                                ssrsDataset.sourcedDataFrom(ssrsDataSource);
                            }
                        }
                        // The report uses the integrated dataset even when no data source could be
                        // matched to it.
                        reportResource.usesDataFrom(ssrsDataset);
                    }
            );
        }
    }

    /**
     * utility method for cataloging datasource reference
     *
     * @param config
     * @param generator
     * @param id
     * @param reportServerName
     * @param dataSourceName
     * @param ssrsDataSourceResource
     * @return
     */
    private SsrsReferenceDataSource modelReferencedDataSource(SSRSCollectorConfig config, SSRSKosTerms.StatefulGenerator generator, String id, String reportServerName, String dataSourceName, SsrsDataSource ssrsDataSourceResource) {
        // catalog datasource reference
        String referenceDataSourceId = reportServerName + "::" + id + "::" + "ReferenceDataSource/" + dataSourceName;
        // The id is host, owner id (a report or a dataset) and the local name, e.g.
        // srv01::r1::ReferenceDataSource/Main, and it is used unchanged as the localId.
        SsrsReferenceDataSource ssrsReferenceDataSource = generator.generateSsrsReferenceDataSource(config.getContext(), config.getSubContext(), referenceDataSourceId);
        ssrsReferenceDataSource.localId(referenceDataSourceId).title(dataSourceName);
        // The reference is linked to the data source resource passed in by the caller.
        ssrsReferenceDataSource.linkedWithActualDataSource(ssrsDataSourceResource);
        ssrsReferenceDataSource.addToCatalog(getCatalogResource(), getCollectorResource()).emit();

        return ssrsReferenceDataSource;
    }

    /**
     * utility method for cataloging datasources associated with reports
     *
     * @param config
     * @param generator
     * @param report
     * @param ssrsReportResource
     * @param dataSourcesRegistry
     * @param reportServerName
     */
    private void catalogReportsDataSources(SSRSCollectorConfig config, SSRSKosTerms.StatefulGenerator generator, Report report, SsrsReport ssrsReportResource, Map<String, DataSource> dataSourcesRegistry, String reportServerName) {
        // Only reports that say they have data sources are queried; the others get a warning
        // naming their path.
        if (report.getHasDataSources()) {
            List<DataSource> dataSourcesOfReport = ssrsRestApi.getDataSourcesOfReport(report.getId());
            dataSourcesOfReport.forEach(dataSourceOfReport -> {
                DataSource dataSource;
                // A path means a shared data source stored on the server, which is looked up by
                // path with an OData filter and cataloged. No path means one embedded in the
                // report, which is cataloged from the listing record itself.
                if (dataSourceOfReport.getPath() != null) {
                    String filterCondition = "/DataSources?$filter=Path+eq+" + "'" + KosCollectorUtil.getUrlEncodedString(dataSourceOfReport.getPath()) + "'";
                    dataSource = ssrsRestApi.getDataSourceByPath(filterCondition);
                    //  catalog the shared datasource used by this report -resource
                    SsrsDataSource ssrsDataSource = catalogDataSource(config, generator, dataSource, reportServerName);

                    // As with datasets, a name mismatch between the report's local name and the
                    // server name adds a reference data source in between.
                    if (dataSource != null && !dataSource.getName().equals(dataSourceOfReport.getName())) {
                        SsrsReferenceDataSource ssrsReferenceDataSource = modelReferencedDataSource(config, generator, report.getId(), reportServerName, dataSourceOfReport.getName(), ssrsDataSource);
                        ssrsReportResource.usesDataFrom(ssrsReferenceDataSource);
                    } else {
                        ssrsReportResource.usesDataFrom(ssrsDataSource);
                    }

                } else {
                    // embedded or integrated datasource
                    dataSource = dataSourceOfReport;
                    // Embedded sources get an id built like integrated datasets, e.g.
                    // r1::DataSource::/Sales/Q1/Main, and take path, audit fields and folder from
                    // the report. This changes the listed object itself, and that same object is
                    // what the registry stores below.
                    String id = report.getId() + "::" + "DataSource" + "::" + report.getPath() + "/" + dataSource.getName();
                    dataSource.setId(id);
                    dataSource.setPath(report.getPath());
                    dataSource.setCreatedBy(report.getCreatedBy());
                    dataSource.setParentFolderId(report.getParentFolderId());
                    dataSource.setCreatedDate(report.getCreatedDate());
                    dataSource.setModifiedBy(report.getModifiedBy());
                    dataSource.setModifiedDate(report.getModifiedDate());

                    SsrsDataSource ssrsDataSource = catalogDataSource(config, generator, dataSource, reportServerName);
                    ssrsReportResource.usesDataFrom(ssrsDataSource);
                    ssrsDataSource.emit();

                }
                // Both branches register under the name the report uses, so catalogReportDatasets
                // can match the DataSourceName read from the definition. In the shared branch the
                // stored value is the result of the path lookup.
                String integratedDataSourceIdentifier = report.getId() + "/" + "DataSource" + "/" + dataSourceOfReport.getName();
                dataSourcesRegistry.put(integratedDataSourceIdentifier, dataSource);

            });
        } else {
            reportWarning("No Data Sources found for report " + report.getPath());
        }
    }

    /**
     * utility method to catalog datasources
     *
     * @param config
     * @param generator
     * @param dataSource
     * @param reportServerName
     * @return
     */
    private SsrsDataSource catalogDataSource(SSRSCollectorConfig config, SSRSKosTerms.StatefulGenerator generator, DataSource dataSource, String reportServerName) {

        // Returns null only for a null input; otherwise it returns a handle, new or regenerated.
        SsrsDataSource dataSourceResource = null;
        if (dataSource != null) {
            // get formatted resource id
            String dataSourceId = getResourceId(dataSource.getId(), reportServerName);

            // A data source already holding this raw id as localId is not cataloged again.
            if (!catalogModel.getGraph().contains(Node.ANY, KosTerms.localId.asNode(), ResourceFactory.createStringLiteral(dataSource.getId()).asNode())) {
                reportStatusInfo("Cataloging DataSource: " + dataSource.getName());
                dataSourceResource = generator.generateSsrsDataSource(config.getContext(), config.getSubContext(), dataSourceId);

                // Connection details are copied as reported by the server.
                dataSourceResource.dataSourceType(dataSource.getDataSourceType())
                        .isEnabled(dataSource.isEnabled())
                        .connectionString(dataSource.getConnectionString())
                        .isConnectionStringOverridden(dataSource.isConnectionStringOverridden())
                        .credentialRetrieval(dataSource.getCredentialRetrieval())
                        .isReference(dataSource.isReference());

                // retrieve the folder/directory associated with datasource and catalog
                Folder folder = ssrsRestApi.getFolderById(dataSource.getParentFolderId());
                // The folder chain is cataloged and linked before the common properties are added.
                SsrsFolder folderResource = modelFolder(config, generator, folder, reportServerName);
                if (folderResource != null) {
                    folderResource.containsResource(dataSourceResource).emit();
                }

                Resource dataSourceCategoryResource;
                String title = dataSource.getName();
                // Category and title depend on isIntegratedDataSource: integrated ones are titled
                // path/name, e.g. /Sales/Q1/Main, and get no policies, while shared ones keep
                // their name and get their policies fetched by id and type.
                if (dataSource.isIntegratedDataSource()) {
                    dataSourceCategoryResource = SSRSKosTerms.INTEGRATED_DATA_SOURCE;
                    title = dataSource.getPath() + "/" + dataSource.getName();

                } else {
                    dataSourceCategoryResource = SSRSKosTerms.SHARED_DATA_SOURCE;
                    // adds the current resource's policies in the catalog
                    addPoliciesToResource(dataSourceResource, dataSource.getId(), dataSource.getType());
                }

                // The common properties, including localId, are written only at this point, after
                // the folder chain.
                addCommonResourceProperties(dataSource, dataSourceResource, title);
                dataSourceResource.hasDataSourceCategory(dataSourceCategoryResource);

            } else {
                dataSourceResource = generator.generateSsrsDataSource(config.getContext(), config.getSubContext(), dataSourceId);
            }
            dataSourceResource.emit();
        }
        return dataSourceResource;
    }

    /**
     * utility method to catalog folders
     *
     * @param config
     * @param generator
     * @param folder
     * @param reportServerName
     * @return
     */
    protected SsrsFolder modelFolder(SSRSCollectorConfig config, SSRSKosTerms.StatefulGenerator generator, Folder folder, String reportServerName) {
        // Returns null only for a null folder.
        SsrsFolder folderResource = null;
        if (folder != null) {
            //getting the formatted folder id
            String folderId = getResourceId(folder.getId(), reportServerName);
            // A folder is fully cataloged once; later visits only regenerate its handle.
            if (!catalogModel.getGraph().contains(Node.ANY, KosTerms.localId.asNode(), ResourceFactory.createStringLiteral(folder.getId()).asNode())) {
                reportStatusInfo("Cataloging Folder: " + folder.getName());

                folderResource = generator.generateSsrsFolder(config.getContext(), config.getSubContext(), folderId);
                // Properties, localId included, are written before the parent is visited. The walk
                // climbs one lookup per folder until it reaches a folder with no parent id or one
                // already cataloged.
                addCommonResourceProperties(folder, folderResource);
                if (folder.getParentFolderId() != null) {
                    Folder parentFolder = ssrsRestApi.getFolderById(folder.getParentFolderId());
                    // Each parent found is linked as containing this folder.
                    SsrsFolder parentFolderResource = modelFolder(config, generator, parentFolder, reportServerName);
                    if (parentFolderResource != null) {
                        parentFolderResource.containsResource(folderResource).emit();
                    }
                }
                // Folder policies are read from the folder policy endpoint by id.
                addPoliciesToResource(folderResource, folder.getId(), folder.getType());
            } else {
                folderResource = generator.generateSsrsFolder(config.getContext(), config.getSubContext(), folderId);
            }
            folderResource.emit();
        }
        return folderResource;
    }

    /**
     * utility method to catalog policies
     *
     * @param ssrsResource
     * @param id
     * @param resourceType
     */
    protected void addPoliciesToResource(SsrsResource ssrsResource, String id, CatalogItemType resourceType) {
        List<Policy> policies;

        // The policy endpoint is chosen by item type; types without a case go to an overridable
        // hook, whose base version returns no policies.
        switch (resourceType) {
            case LinkedReport:
                policies = ssrsRestApi.getLinkedReportPolicies(id);
                break;
            case Report:
                policies = ssrsRestApi.getReportPolicies(id);
                break;
            case DataSet:
                policies = ssrsRestApi.getDatasetPolicies(id);
                break;
            case DataSource:
                policies = ssrsRestApi.getDataSourcePolicies(id);
                break;
            case Kpi:
                policies = ssrsRestApi.getKpiPolicies(id);
                break;
            case Folder:
                policies = ssrsRestApi.getFolderPolicies(id);
                break;
            default:
                policies = getPolicesForAdditionalResources(id, resourceType);
        }

        // Each policy becomes a blank node typed as a resource policy. It carries the group or
        // user name as a plain literal and points at the item's wrapped resource.
        policies.forEach(policy -> {
            //for each policy object
            Resource policyResource = catalogModel.createResource();
            catalogModel.add(policyResource, RDF.type, SSRSKosTerms.SsrsResourcePolicy);
            //retrieve the group/user name from policy
            catalogModel.add(policyResource, SSRSKosTerms.groupUserName, policy.getGroupUserName());
            catalogModel.add(policyResource, SSRSKosTerms.specifiesAccessConstraintsFor, ssrsResource.getWrappedResource());

            //for each role object in roles array
            Arrays.stream(policy.getRoles()).forEach(role -> {
                // Each role becomes its own blank node with its name and description, referenced
                // from the policy; roles are not shared, so one role name can appear in several
                // nodes.
                Resource roleResource = catalogModel.createResource();
                catalogModel.add(roleResource, RDF.type, SSRSKosTerms.SsrsResourcePolicyRole);
                addNullableStringLiteralToModel(roleResource, SSRSKosTerms.policyRoleName, role.getName());
                addNullableStringLiteralToModel(roleResource, SSRSKosTerms.policyRoleDescription, role.getDescription());

                catalogModel.add(policyResource, SSRSKosTerms.referencesRole, roleResource);
            });
        });
    }

    /**
     * Base version warns and returns an empty list, so no policy nodes are added for unknown
     * types.
     */
    protected List<Policy> getPolicesForAdditionalResources(String id, CatalogItemType resourceType) {
        reportWarning("Unknown resource type " + resourceType + " encountered, policies won't be cataloged");
        return Collections.emptyList();
    }

    /**
     * utility method to catalog kpis
     *
     * @param config
     * @param generator
     * @param kpi
     * @param reportServerName
     */
    private void catalogKpi(SSRSCollectorConfig config, SSRSKosTerms.StatefulGenerator generator, Kpi kpi, String reportServerName) {
        // only add resources to catalog model which are already not cataloged in its graph
        if (!catalogModel.getGraph().contains(Node.ANY, KosTerms.localId.asNode(), ResourceFactory.createStringLiteral(kpi.getId()).asNode())) {
            // KPIs use the same raw-id test, but an already cataloged KPI is skipped entirely, not
            // regenerated.
            reportStatusInfo("Cataloging Kpi: " + kpi.getName());
            String kpiId = getResourceId(kpi.getId(), reportServerName);

            // Value format and visualization are set on the generated KPI before the common
            // properties.
            SsrsKpiReport kpiResource = generator.generateSsrsKpiReport(config.getContext(), config.getSubContext(), kpiId)
                    .valueFormat(kpi.getValueFormat())
                    .visualization(kpi.getVisualization());

            addCommonResourceProperties(kpi, kpiResource);

            //retrieve the folder info
            Folder folder = ssrsRestApi.getFolderById(kpi.getParentFolderId());
            SsrsFolder ssrsFolder = modelFolder(config, generator, folder, reportServerName);
            if (ssrsFolder != null) {
                ssrsFolder.containsResource(kpiResource).emit();
            }
            // Only a KPI whose data has a goal gets a dataset link; the goal's id is looked up as
            // a dataset and cataloged like any other.
            if (kpi.getData().getGoal() != null) {
                // fetch the goal dataset of the kpi
                Dataset dataset = ssrsRestApi.getDatasetById(kpi.getData().getGoal().getId());

                if (dataset != null) {
                    SsrsDataset ssrsDataset = catalogDataset(config, generator, dataset, reportServerName);
                    kpiResource.usesDataFrom(ssrsDataset);
                }
            }
            // adds the current resource's policies in the catalog
            addPoliciesToResource(kpiResource, kpi.getId(), kpi.getType());
            kpiResource.emit();
        }
    }

    /**
     * utility method for cataloging datasets
     *
     * @param config
     * @param generator
     * @param dataset
     * @param reportServerName
     * @return
     */
    private SsrsDataset catalogDataset(SSRSCollectorConfig config, SSRSKosTerms.StatefulGenerator generator, Dataset dataset, String reportServerName) {
        // Returns null only for a null dataset; otherwise it returns a handle, new or regenerated.
        SsrsDataset datasetResource = null;

        if (dataset != null) {
            // get the formatted resource id
            String datasetId = getResourceId(dataset.getId(), reportServerName);

            // A dataset already holding this raw id as localId is only regenerated.
            if (!catalogModel.getGraph().contains(Node.ANY, KosTerms.localId.asNode(), ResourceFactory.createStringLiteral(dataset.getId()).asNode())) {
                reportStatusInfo("Cataloging Dataset: " + dataset.getName());
                datasetResource = generator.generateSsrsDataset(config.getContext(), config.getSubContext(), datasetId);

                Resource datasetCategoryResource;
                String title = dataset.getName();

                // Shared datasets find their data source in two steps: the data source reference
                // of the dataset, then the full record by its path.
                if (!dataset.isIntegratedDataset()) {
                    datasetCategoryResource = SSRSKosTerms.SHARED_DATASET;
                    // retrieving datasources associated with shared dataset
                    DataSource dataSourceOfDataset = ssrsRestApi.getDataSourcesOfDataset(dataset.getId());
                    DataSource dataSource = dataSourceOfDataset != null
                            ? ssrsRestApi.getDataSourceByPath("/DataSources?$filter=Path+eq+'" + KosCollectorUtil.getUrlEncodedString(dataSourceOfDataset.getPath()) + "'")
                            : null;

                    // Folder and policies of a shared dataset are attached inside this branch, so
                    // they are added only when both lookups return a result.
                    if (dataSourceOfDataset != null && dataSource != null) {
                        SsrsDataSource ssrsDataSource = catalogDataSource(config, generator, dataSource, reportServerName);
                        if (!dataSource.getName().equals(dataSourceOfDataset.getName())) {
                            SsrsReferenceDataSource ssrsReferenceDataSource = modelReferencedDataSource(config, generator, dataset.getId(), reportServerName, dataSourceOfDataset.getName(), ssrsDataSource);
                            datasetResource.sourcedDataFrom(ssrsReferenceDataSource);

                        } else {
                            datasetResource.sourcedDataFrom(ssrsDataSource);
                        }

                        // retrieve the folder information along with shared dataset
                        Folder folder = ssrsRestApi.getFolderById(dataset.getParentFolderId());
                        SsrsFolder ssrsFolder = modelFolder(config, generator, folder, reportServerName);
                        if (ssrsFolder != null) {
                            ssrsFolder.containsResource(datasetResource).emit();
                        }

                        // adds the current resource's policies in the catalog
                        addPoliciesToResource(datasetResource, dataset.getId(), dataset.getType());
                    }
                } else {
                    // Integrated datasets, such as those built in catalogReportDatasets, are
                    // titled path/name, e.g. /Sales/Q1/Orders, and get no folder link or policies
                    // here.
                    datasetCategoryResource = SSRSKosTerms.INTEGRATED_DATASET;
                    title = dataset.getPath() + "/" + dataset.getName();
                }
                addCommonResourceProperties(dataset, datasetResource, title);
                datasetResource.hasDatasetCategory(datasetCategoryResource);

            } else {
                datasetResource = generator.generateSsrsDataset(config.getContext(), config.getSubContext(), datasetId);
            }
            datasetResource.emit();
        }
        return datasetResource;
    }

    /**
     * utility method to get the formatted id of resource
     *
     * @param id
     * @param reportServerName
     * @return
     */
    protected static String getResourceId(String id, String reportServerName) {
        // For srv01 and abc this gives srv01::abc; the same id on two hosts gives two different
        // strings.
        return reportServerName + "::" + id;
    }

    /**
     * util method to parse xml response
     *
     * @param response
     * @param eventReporter
     * @return
     */
    private static Map<String, String> parseXmlResponse(String response, EventReporter eventReporter) {
        // Returns dataset name to data source name for each DataSet element with a Query that
        // names a DataSourceName. On any exception it reports a warning with the full response and
        // returns what was collected before the failure.
        Map<String, String> datasetAndDataSources = new HashMap<>();
        try {
            // guard against XML external entity (XXE) attacks
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Forbidding a DOCTYPE makes any definition that declares one fail to parse, which
            // ends in the warning below with an empty map; XInclude and entity expansion are
            // turned off as well.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);

            DocumentBuilder builder = factory.newDocumentBuilder();
            // The response text is encoded as UTF-8 bytes for the parser.
            ByteArrayInputStream input = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));

            Document doc = builder.parse(input);

            // Merges adjacent text nodes and drops empty ones under the root before the elements
            // are read.
            doc.getDocumentElement().normalize();
            // Matches by tag name at any depth in the document.
            NodeList nList = doc.getElementsByTagName("DataSet");

            for (int nodeIndex = 0; nodeIndex < nList.getLength(); nodeIndex++) {
                org.w3c.dom.Node node = nList.item(nodeIndex);
                if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    // Query elements are searched at any depth under this DataSet; a later DataSet
                    // with the same Name replaces the earlier entry.
                    NodeList queryList = ((Element) nList.item(nodeIndex)).getElementsByTagName("Query");
                    datasetAndDataSources.putAll(getDatasetDataSourceDetails(queryList, element));
                }
            }
        } catch (Exception exception) {
            eventReporter.reportEvent(KosCollectorEvent.builder()
                    .level(KosCollectorsTerms.CollectorExecutionMessageLevelEnum.Warning)
                    .source(SSRSCollector.class)
                    .throwable(exception)
                    .message("Exception occurred while parsing xml response:" + response + " with following error: ")
                    .build());
        }
        return datasetAndDataSources;
    }

    /**
     * utility method to get data source information from dataset
     */
    private static Map<String, String> getDatasetDataSourceDetails(NodeList nodeList, Element element) {
        // Keys are the DataSet's Name attribute. Each DataSourceName that is a direct child
        // element of a Query sets the value, so when there are several, the last one wins.
        Map<String, String> resultMap = new HashMap<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            org.w3c.dom.Node node = nodeList.item(i);

            // getElementsByTagName already returns only Query elements, so this test holds for
            // each node that parseXmlResponse passes in.
            if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && node.getNodeName().equals("Query")) {

                NodeList childNodeList = nodeList.item(i).getChildNodes();

                if (childNodeList.getLength() != 0) {
                    for (int j = 0; j < childNodeList.getLength(); j++) {
                        org.w3c.dom.Node childNode = childNodeList.item(j);

                        if (childNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                            Element childElement = (Element) childNode;
                            if (childElement.getTagName().equals("DataSourceName")) {
                                // The text is trimmed, so whitespace around the name in the
                                // definition does not break the registry lookup in
                                // catalogReportDatasets.
                                resultMap.put(element.getAttribute("Name"), childElement.getTextContent().trim());
                            }
                        }
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * The name also labels the dry-run messages; name and category are the same text.
     */
    @Override
    protected String getCollectorName() {
        return COLLECTOR_NAME;
    }

    @Override
    protected String getCollectorCategory() {
        return COLLECTOR_CATEGORY;
    }

    /**
     * functional interface defined to map collection of api methods
     *
     * @param <T>
     * @param <W>
     */
    @FunctionalInterface
    protected interface FilteredResourceApiMethod<T extends String, W extends List<? extends SSRSCommonResource>> {
        /**
         * Takes the paging query from makeFilter; returning an empty list is what ends the paging
         * loop in catalogCommonResources.
         */
        W apply(T filter);
    }
}
