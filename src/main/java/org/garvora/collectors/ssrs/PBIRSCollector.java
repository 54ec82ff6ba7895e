/*
 * Extends the SSRS collection with Power BI Report Server content. After the base collection runs,
 * Power BI reports and Excel workbooks are fetched through ssrsRestApi and handed to
 * catalogCommonResources, which calls back into catalogAdditionalResources for each item. Each
 * item becomes a generated catalog resource that gets common properties, a link to its parent
 * folder and its policies, and is then emitted. Power BI reports also link to their data sources,
 * which are built in full or generated bare depending on what catalogModel's graph already holds.
 * One stateful generator built over catalogModel serves every resource in a run.
 */
package org.garvora.collectors.ssrs;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.jena.graph.Node;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.garvora.CatalogIriMint;
import org.garvora.KosTerms;
import org.garvora.SSRSKosTerms;
import org.garvora.collectors.ssrs.model.CatalogItemType;
import org.garvora.collectors.ssrs.model.DataSource;
import org.garvora.collectors.ssrs.model.Folder;
import org.garvora.collectors.ssrs.model.Policy;
import org.garvora.collectors.ssrs.model.PowerBIReport;
import org.garvora.collectors.ssrs.model.ReportServerItem;
import org.garvora.collectors.ssrs.model.SSRSCommonResource;
import org.garvora.ssrs.PbirsExcelWorkbook;
import org.garvora.ssrs.PbirsPowerBIReport;
import org.garvora.ssrs.SsrsDataSource;
import org.garvora.ssrs.SsrsFolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PBIRSCollector extends SSRSCollector {
    private static final Logger log = LoggerFactory.getLogger(PBIRSCollector.class);

    /**
     * Value returned by getCollectorName.
     */
    static final String COLLECTOR_NAME = "PBIRS";

    @Override
    protected void collectDetail(SSRSCollectorConfig config, CatalogIriMint catalogIriMint) {
        // The base SSRS collection runs first, and the Power BI items are then added to the same
        // catalogModel.
        super.collectDetail(config, catalogIriMint);
        Optional<String> reportServerName = getReportServerName();
        // Both a null and an empty Optional skip the Power BI pass entirely, leaving only the base
        // SSRS results.
        if (reportServerName != null && reportServerName.isPresent()) {
            // One generator serves both passes, so any state it keeps is shared by reports,
            // workbooks and the data sources they reference.
            var generator = SSRSKosTerms.statefulGenerator(catalogModel, config.getIriBase());
            catalogCommonResources(config, generator, ssrsRestApi::getPowerBIReports, reportServerName.get());
            catalogCommonResources(config, generator, ssrsRestApi::getExcelWorkbooks, reportServerName.get());
        }
    }

    @Override
    protected void catalogAdditionalResources(SSRSCollectorConfig config,
                                              SSRSKosTerms.StatefulGenerator generator,
                                              SSRSCommonResource ssrsResource,
                                              String reportServerName) {
        // Dispatches on the item's reported type, not its Java class, so a PowerBIReport item that
        // is not a PowerBIReport instance, or an ExcelWorkbook item that is not a
        // ReportServerItem, throws ClassCastException at the cast. Any other type is only warned
        // about and produces no catalog output.
        switch (ssrsResource.getType()) {
            case PowerBIReport -> catalogPowerBIReport(config, generator, (PowerBIReport) ssrsResource,
                    reportServerName);
            case ExcelWorkbook -> catalogExcelWorkbook(config, generator, (ReportServerItem) ssrsResource,
                    reportServerName);
            default -> reportWarning("Unknown class type found for PBIRS resource " + ssrsResource.getClass() +
                    " encountered for for resource with id " + ssrsResource.getId());
        }
    }

    /**
     * Mints the workbook id from the item id together with the server name. The steps run in
     * order: common properties, folder containment, policies, then the workbook itself is emitted.
     */
    private void catalogExcelWorkbook(SSRSCollectorConfig config, SSRSKosTerms.StatefulGenerator generator,
                                      ReportServerItem excelWorkbook, String reportServerName) {
        reportStatusInfo("Cataloging Excel Workbook: " + excelWorkbook.getName());
        var excelWorkbookId = getResourceId(excelWorkbook.getId(), reportServerName);
        PbirsExcelWorkbook pbirsExcelWorkbook = generator.generatePbirsExcelWorkbook(config.getContext(),
                config.getSubContext(), excelWorkbookId);

        addCommonResourceProperties(excelWorkbook, pbirsExcelWorkbook);

        // Get nesting/related folder of current Excel Workbook, add workbook to folder
        Folder folder = ssrsRestApi.getFolderById(excelWorkbook.getParentFolderId());
        SsrsFolder ssrsFolder = modelFolder(config, generator, folder, reportServerName);
        // modelFolder can return null, and then the workbook is emitted without any folder link.
        if (ssrsFolder != null) {
            ssrsFolder.containsResource(pbirsExcelWorkbook).emit();
        }

        // add any policies defined for the Excel Workbook
        addPoliciesToResource(pbirsExcelWorkbook, excelWorkbook.getId(), excelWorkbook.getType());

        pbirsExcelWorkbook.emit();
    }

    /**
     * Follows the same flow as the workbook path, with two additions: an external URL built with
     * the "powerbi" segment, and a usesDataFrom link to each of the report's data sources.
     */
    private void catalogPowerBIReport(SSRSCollectorConfig config, SSRSKosTerms.StatefulGenerator generator,
                                      PowerBIReport powerBIReport, String reportServerName) {
        reportStatusInfo("Cataloging PowerBI Report: " + powerBIReport.getName());
        var pbirsPowerBiReportId = getResourceId(powerBIReport.getId(), reportServerName);
        PbirsPowerBIReport pbirsPowerBIReport = generator.generatePbirsPowerBIReport(config.getContext(),
                config.getSubContext(), pbirsPowerBiReportId);
        pbirsPowerBIReport.externalUrl(getExternalUrl(config, powerBIReport, "powerbi"));

        addCommonResourceProperties(powerBIReport, pbirsPowerBIReport);

        // The data-source endpoint is called only when the report says it has data sources.
        if (powerBIReport.getHasDataSources()) {
            ssrsRestApi.getPowerBIDataSources(powerBIReport.getId()).forEach(dataSource -> {
                SsrsDataSource ssrsDataSource = catalogReferencedDataSource(config, generator, dataSource,
                        reportServerName);
                pbirsPowerBIReport.usesDataFrom(ssrsDataSource);
            });
        }

        // Get nesting/related folder of current PowerBI Report, add report to folder
        Folder folder = ssrsRestApi.getFolderById(powerBIReport.getParentFolderId());
        SsrsFolder ssrsFolder = modelFolder(config, generator, folder, reportServerName);
        if (ssrsFolder != null) {
            ssrsFolder.containsResource(pbirsPowerBIReport).emit();
        }

        // add any policies defined for the PowerBI Report
        addPoliciesToResource(pbirsPowerBIReport, powerBIReport.getId(), powerBIReport.getType());

        pbirsPowerBIReport.emit();
    }

    /**
     * Returns an emitted data-source resource for the report to reference. The graph lookup
     * matches any subject whose KosTerms.localId literal equals the raw API id, not the minted
     * dataSourceId. When there is no match, the resource is built with all its properties. When
     * there is a match, only a bare resource with the same minted id is generated. A source shared
     * by several reports is therefore described in full only until such a localId statement
     * exists.
     */
    protected SsrsDataSource catalogReferencedDataSource(SSRSCollectorConfig config,
                                                         SSRSKosTerms.StatefulGenerator generator,
                                                         DataSource dataSource,
                                                         String reportServerName) {
        var dataSourceId = getResourceId(dataSource.getId(), reportServerName);
        SsrsDataSource dataSourceResource;
        if (!catalogModel.getGraph().contains(Node.ANY, KosTerms.localId.asNode(),
                ResourceFactory.createStringLiteral(dataSource.getId()).asNode())) {
            var baseDataSourceResource = generator.generateSsrsDataSource(config.getContext(), config.getSubContext(),
                            dataSourceId)
                    .dataSourceType(dataSource.getDataSourceType())
                    .isEnabled(dataSource.isEnabled())
                    .connectionString(dataSource.getConnectionString())
                    .isConnectionStringOverridden(dataSource.isConnectionStringOverridden())
                    .credentialRetrieval(dataSource.getCredentialRetrieval())
                    .isReference(dataSource.isReference());

            dataSourceResource = baseDataSourceResource;
            // Folder containment is recorded only when the API supplies a parent folder id that can be read.
            if (dataSource.getParentFolderId() != null) {
                Folder folder = ssrsRestApi.getFolderById(dataSource.getParentFolderId());
                SsrsFolder folderResource = modelFolder(config, generator, folder, reportServerName);
                if (folderResource != null) {
                    folderResource.containsResource(dataSourceResource).emit();
                }
            }

            String title = dataSource.getName();
            Resource dataSourceCategoryResource;
            // A non-null path marks a shared data source and gives a path-qualified title: path
            // "Shared" and name "Sales" give "Shared/Sales". Without a path, the source is
            // integrated and keeps its bare name.
            if (dataSource.getPath() != null) {
                dataSourceCategoryResource = SSRSKosTerms.SHARED_DATA_SOURCE;
                title = dataSource.getPath() + "/" + dataSource.getName();
            } else {
                dataSourceCategoryResource = SSRSKosTerms.INTEGRATED_DATA_SOURCE;
            }
            addCommonResourceProperties(dataSource, dataSourceResource, title);
            dataSourceResource.hasDataSourceCategory(dataSourceCategoryResource);
        } else {
            dataSourceResource = generator.generateSsrsDataSource(config.getContext(), config.getSubContext(),
                    dataSourceId);
        }
        // Both branches emit here, so the bare resource from the second branch is emitted again
        // for each later reference.
        dataSourceResource.emit();
        return dataSourceResource;
    }

    @Override
    protected List<Policy> getPolicesForAdditionalResources(String id, CatalogItemType resourceType) {
        // Unknown types get this empty list after a warning, so callers receive no policies
        // instead of an exception.
        var policies = Collections.<Policy>emptyList();
        switch (resourceType) {
            case PowerBIReport -> policies = ssrsRestApi.getPowerBIReportPolicies(id);
            case ExcelWorkbook -> policies = ssrsRestApi.getExcelWorkbookPolicies(id);
            default -> reportWarning("Unknown resource type " + resourceType + " encountered, policies won't be cataloged");
        }
        return policies;
    }

    @Override
    public String getCollectorName() {
        return PBIRSCollector.COLLECTOR_NAME;
    }
}
