/*
 * Harvests metadata from a Salesforce instance into an RDF catalog model: objects with their
 * fields, dashboards and reports. collectDetail runs the work in a fixed order. It first gathers
 * object descriptions through a depth-limited walk of referenced objects, then merges two
 * tooling-query results into per-object containers, and only then writes catalog resources. All
 * resources come from one stateful generator and are added to the catalogModel inherited from the
 * base collector. Small switch helpers turn API code strings into vocabulary resources and return
 * null for any string they do not list; dryRun only checks authentication and that at least one
 * object name comes back.
 */
package org.garvora.collectors.salesforce;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.apache.commons.collections4.ListUtils;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.vocabulary.RDF;
import org.garvora.AbstractCoreKosCollector;
import org.garvora.CatalogIriMint;
import org.garvora.CollectorException;
import org.garvora.KosCollectorsTerms;
import org.garvora.KosTerms;
import org.garvora.SalesforceKosTerms;
import org.garvora.collectors.AbstractApi;
import org.garvora.collectors.salesforce.model.SalesforceCustomFieldQueryMetadata;
import org.garvora.collectors.salesforce.model.SalesforceDashboard;
import org.garvora.collectors.salesforce.model.SalesforceFieldQueryMetadata;
import org.garvora.collectors.salesforce.model.SalesforceObjectMetadata;
import org.garvora.collectors.salesforce.model.SalesforceReport;
import org.garvora.salesforce.SalesforceField;
import org.garvora.util.RdfUtil;

@Slf4j
public class SalesforceCollector extends AbstractCoreKosCollector<SalesforceCollectorConfig> {
    /**
     * Serves as both the collector name and its category; see the two overrides at the end of the
     * class.
     */
    static final String COLLECTOR_NAME = "Salesforce";

    public SalesforceCollector() {
        super();
        // Salesforce-specific prefixes are registered on the catalog model, except those whose key
        // also appears in the core KosTerms map, so no key that KosTerms also defines is rebound
        // here.
        SalesforceKosTerms.CANONICAL_NS_MAP.forEach((k, v) -> {
            if (!KosTerms.CANONICAL_NS_MAP.containsKey(k)) {
                this.catalogModel.setNsPrefix(k, v);
            }
        });
        // Set after the loop, so this binding wins if the Salesforce map used the same prefix key.
        catalogModel.setNsPrefix("collectors-instances", "https://open-kos.org/schema/collectors/instances/");
    }

    /**
     * Checks connectivity without writing anything. Authentication must yield a non-null token and
     * the object name listing must be non-empty; either failure throws CollectorException, whose
     * message points to earlier log messages for the cause.
     */
    @Override
    protected void dryRun(SalesforceCollectorConfig config) {
        val api = new SalesforceApi(AbstractApi.DEFAULT_BASIC_CLIENT, AbstractApi.DEFAULT_HEALTH_CHECK_ERROR_HANDLER, config, logMessageHandler);
        val token = api.authenticate();
        if (token != null) {
            val objectNameCount = api.getObjectNames().size();
            // A token alone is not enough: a listing with zero object names also fails the dry
            // run.
            if (objectNameCount > 0) {
                log.info(logMessageHandler.handleInfoMessage("Successfully connected to salesforce instance at host %s and found %s total objects.".formatted(config.getSalesforceHost(), objectNameCount)));
            } else {
                throw new CollectorException("Dry run connection to salesforce failed. See prior log messages for details.");
            }
        } else {
            throw new CollectorException("Dry run connection to salesforce failed due to an authentication problem. See prior log messages for details.");
        }
    }

    /**
     * Holds everything known about one object across the three fetch phases. The describe result
     * is set once at construction. The two list fields start null and are filled later only if the
     * matching tooling query returned rows for this object, so readers must null-check them.
     */
    private static final class SalesforceObjectMetadataContainer {
        final SalesforceObjectMetadata salesforceObjectMetadata;
        List<SalesforceFieldQueryMetadata> fieldMetadata;
        List<SalesforceCustomFieldQueryMetadata> customFieldMetadata;

        SalesforceObjectMetadataContainer(SalesforceObjectMetadata salesforceObjectMetadata) {
            this.salesforceObjectMetadata = salesforceObjectMetadata;
        }
    }

    /**
     * Order matters here. Every object name must be in objectMap before the FieldDefinition query
     * runs, because that query is batched over the map's keys. Both tooling lists must be attached
     * to their containers before harvestSalesforceObjects reads them.
     */
    @Override
    protected void collectDetail(SalesforceCollectorConfig config, CatalogIriMint catalogIriMint) {
        log.info(logMessageHandler.handleInfoMessage("Authenticating to Salesforce API"));
        val api = new SalesforceApi(AbstractApi.DEFAULT_BASIC_CLIENT, AbstractApi.DEFAULT_HEALTH_CHECK_ERROR_HANDLER, config, logMessageHandler);
        api.authenticate();
        log.info(logMessageHandler.handleInfoMessage("Fetching all object names from Salesforce instance"));
        //filter out ones not configured for import
        val objectsToProcess = new ArrayDeque<>(api.getObjectNames().stream().filter(config::shouldHarvestObject).toList());
        log.info(logMessageHandler.handleInfoMessage(("After filtering, collector will process %s objects").formatted(objectsToProcess.size())));
        val objectMap = new HashMap<String, SalesforceObjectMetadataContainer>();
        log.info(logMessageHandler.handleInfoMessage("Fetching basic object information (via API ../describe)"));
        // Integer.MAX_VALUE is the unlimited setting, so the depth is only logged when a real
        // limit applies.
        if (config.getRelatedObjectDepth() < Integer.MAX_VALUE) {
            log.info("Per configuration, will only navigate %s level(s) of child/referenced objects".formatted(config.getRelatedObjectDepth()));
        }
        // Each configured object starts the walk at depth 0; objects reached only through
        // references are added at deeper levels. Because every start uses depth 0, a configured
        // object's references are followed even when it was already reached from an earlier
        // object.
        objectsToProcess.forEach(o -> getBasicMetadata(objectMap, o, 0, config.getRelatedObjectDepth(), api));
        log.info(logMessageHandler.handleInfoMessage("Fetching extended object information (via tooling API query of FieldDefinition)"));
        // Object names are split into batches of getObjectQueryBatchSize for the FieldDefinition
        // query. For example, 250 names with a batch size of 100 give three queries of 100, 100
        // and 50. The combined rows are regrouped by object name through invert, and each list is
        // stored on the matching container.
        SalesforceFieldQueryMetadata.invert(ListUtils.partition(new ArrayList<>(objectMap.keySet()), config.getObjectQueryBatchSize()).stream()
                        .map(api::queryObjects)
                        .flatMap(Collection::stream)
                        .toList())
                .forEach((o, fieldQueryMetadataList) -> objectMap.get(o).fieldMetadata = fieldQueryMetadataList);
        log.info(logMessageHandler.handleInfoMessage("Fetching custom object/field information (via tooling API query of CustomFieldDefinition)"));
        // This query is not batched by object. Groups for objects outside objectMap, meaning
        // filtered out or beyond the depth limit, are dropped by the containsKey check.
        SalesforceCustomFieldQueryMetadata.invert(api.queryCustomFields())
                .forEach((o, customFieldQueryMetadataList) -> {
                    if (objectMap.containsKey(o)) {
                        objectMap.get(o).customFieldMetadata = customFieldQueryMetadataList;
                    }
                });

        log.info("Writing catalog resources for %s Salesforce objects".formatted(objectMap.size()));
        // One generator serves objects, dashboards and reports, so a report column's field link
        // and the field harvested from its object are built by the same instance.
        val generator = SalesforceKosTerms.statefulGenerator(getCatalogModel(), config.getIriBase());
        harvestSalesforceObjects(config, objectMap, generator);

        // Each dashboard id and each report id costs one further API call, and the full lists are
        // fetched before harvesting of that kind starts.
        harvestSalesforceDashboards(config, api.getDashboardIds().stream().map(api::getDashboard).toList(), generator);
        harvestSalesforceReports(config, api.getReportIds().stream().map(api::getReport).toList(), generator);
    }

    /**
     * Reports without reportMetadata are skipped with a warning, since the id from that structure
     * is needed to generate the report resource. For every other report, each detail column
     * becomes its own resource, linked from the report by containsDetailColumn. A column whose
     * entity column name splits into object and field is also linked by usesDataFrom to the field
     * resource for that pair.
     */
    private void harvestSalesforceReports(SalesforceCollectorConfig config, List<SalesforceReport> reports, SalesforceKosTerms.StatefulGenerator generator) {
        reports.forEach(report -> {
            if (report.getReportMetadata() != null) {
                log.debug("Harvesting metadata for Salesforce report %s (%s)".formatted(report.getReportMetadata().getName(), report.getReportMetadata().getId()));
                val reportResource = generator.generateReport(config.getContext(), config.getSubContext(), config.getSalesforceHost(), report.getReportMetadata().getId());

                // Report type is optional in the response and is only set when present.
                if (report.getReportMetadata().getReportType() != null) {
                    reportResource.reportType(report.getReportMetadata().getReportType().getType());
                }

                // An absent or unlisted format gives a null resource, which is handed to the
                // nullable-add helper.
                val reportFormatResource = getReportFormatResource(report.getReportMetadata().getReportFormat());
                addNullableResourceToModel(reportResource.getWrappedResource(), SalesforceKosTerms.hasFormat, reportFormatResource);
                if (report.getReportExtendedMetadata() != null) {
                    report.getReportExtendedMetadata().getDetailColumnInfo().forEach((columnName, detailColumnInfo) -> {
                        val reportColumnResource = generator.generateReportColumn(config.getContext(), config.getSubContext(),
                                config.getSalesforceHost(), report.getReportMetadata().getId(), columnName);
                        reportColumnResource.fullyQualifiedName(detailColumnInfo.getFullyQualifiedName());
                        getCatalogModel().add(reportResource.getWrappedResource(), SalesforceKosTerms.containsDetailColumn, reportColumnResource.getWrappedResource());
                        var entityColumnName = detailColumnInfo.getEntityColumnName();
                        if (entityColumnName != null) {
                            // entity column names take the form <object>.<field>
                            var objectFieldMatcher = Pattern.compile("(.+)\\.(.+)").matcher(entityColumnName);
                            if (objectFieldMatcher.matches()) {
                                var objectName = objectFieldMatcher.group(1);
                                var fieldName = objectFieldMatcher.group(2);
                                // The field resource is generated from the two names alone and is
                                // not emitted here. Nothing checks whether that object was
                                // harvested.
                                val associatedField = generator.generateSalesforceField(
                                        config.getContext(), config.getSubContext(), config.getSalesforceHost(), objectName, fieldName);
                                getCatalogModel().add(reportColumnResource.getWrappedResource(), KosTerms.usesDataFrom, associatedField.getWrappedResource());
                            }
                        }
                        // Each column is emitted inside the loop, before its parent report is
                        // emitted below.
                        reportColumnResource
                                .localId(columnName)
                                .title(detailColumnInfo.getLabel())
                                .addToCatalog(getCatalogResource(), getCollectorResource())
                                .emit();
                    });
                } else {
                    log.warn(logMessageHandler.handleWarningMessage("Report %s had no detail columns in its reportExtendedMetadata in the API response. Unable to associate the report with object fields.".formatted(report.getReportMetadata().getId())));
                }
                // The report itself is emitted after its columns, and also when extended metadata
                // was missing.
                reportResource.localId(report.getReportMetadata().getId())
                        .title(report.getReportMetadata().getName())
                        .description(report.getReportMetadata().getDescription())
                        .addToCatalog(getCatalogResource(), getCollectorResource())
                        .emit();
            } else {
                log.warn(logMessageHandler.handleWarningMessage("A report had no reportMetadata structure in API response. Unable to create a catalog resource for this report."));
            }
        });
    }

    /**
     * Exact, case-sensitive match on the API format name; null or any other value returns null.
     */
    private Resource getReportFormatResource(String reportFormat) {
        Resource ret = null;
        if (reportFormat != null) {
            switch (reportFormat) {
                case "SUMMARY" -> ret = SalesforceKosTerms.REPORT_FORMAT_SUMMARY;
                case "TABULAR" -> ret = SalesforceKosTerms.REPORT_FORMAT_TABULAR;
                case "MATRIX" -> ret = SalesforceKosTerms.REPORT_FORMAT_MATRIX;
                case "MULTI_BLOCK" -> ret = SalesforceKosTerms.REPORT_FORMAT_MULTI_BLOCK;
            }
        }
        return ret;
    }

    /**
     * Each dashboard becomes a resource with its type, id, name and description. It also gets an
     * externalUrl literal pointing at its Lightning view page, built from the configured host and
     * the dashboard id.
     */
    private void harvestSalesforceDashboards(SalesforceCollectorConfig config, List<SalesforceDashboard> dashboards, SalesforceKosTerms.StatefulGenerator generator) {
        dashboards.forEach(dashboard -> {
            log.debug("Harvesting metadata for Salesforce dashboard %s (%s)".formatted(dashboard.getName(), dashboard.getId()));
            val dashboardResource = generator.generateDashboard(config.getContext(), config.getSubContext(), config.getSalesforceHost(), dashboard.getId());
            // getDashboardTypeResource returns null for type names it does not list.
            dashboardResource.hasDashboardType(getDashboardTypeResource(dashboard.getDashboardType()))
                    .localId(dashboard.getId())
                    .title(dashboard.getName())
                    .description(dashboard.getDescription());
            val url = "https://%s/lightning/r/Dashboard/%s/view".formatted(config.getSalesforceHost(), dashboard.getId());
            Literal urlLiteral = null;
            // Either the URL constructor or the literal helper can reject the string. In both
            // cases only the externalUrl triple is skipped, and the dashboard is still added and
            // emitted.
            try {
                urlLiteral = RdfUtil.makeAnyUriLiteral(catalogModel, new URL(url));
            } catch (MalformedURLException | URISyntaxException mue) {
                log.warn(logMessageHandler.handleWarningMessage(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Other, "Malformed external url will not be written to catalog graph: " + url), mue);
            }
            if (urlLiteral != null) {
                catalogModel.add(dashboardResource.getWrappedResource(), KosTerms.externalUrl, urlLiteral);
            }
            dashboardResource.addToCatalog(getCatalogResource(), getCollectorResource())
                    .emit();
        });
    }

    /**
     * Exact, case-sensitive match; types not listed return null.
     */
    private Resource getDashboardTypeResource(String dashboardType) {
        Resource ret = null;
        switch (dashboardType) {
            case "SpecifiedUser" -> ret = SalesforceKosTerms.DASHBOARD_TYPE_SPECIFIED_USER;
            case "LoggedInUser" -> ret = SalesforceKosTerms.DASHBOARD_TYPE_LOGGED_IN_USER;
            case "MyTeamUser" -> ret = SalesforceKosTerms.DASHBOARD_TYPE_MY_TEAM_USER;
        }
        return ret;
    }

    /**
     * Works per object in three passes over field data. The describe fields create every field
     * resource and record their names. FieldDefinition rows and then CustomFieldDefinition rows
     * add details, but only for fields whose names appeared in the describe result. The object and
     * its describe fields are added to the catalog last.
     */
    private void harvestSalesforceObjects(SalesforceCollectorConfig config, Map<String, SalesforceObjectMetadataContainer> objectMap, SalesforceKosTerms.StatefulGenerator generator) {
        objectMap.forEach((o, objectMetadata) ->
            {
                log.debug("Harvesting metadata for salesforce object %s".formatted(o));
                val salesforceObject = generator.generateSalesforceObject(config.getContext(), config.getSubContext(), config.getSalesforceHost(), o);
                val generatedFields = new ArrayList<SalesforceField>();
                // Names of described fields; the later passes use this set to ignore tooling rows
                // for fields the describe call did not return.
                val fieldNames = new HashSet<String>();
                objectMetadata.salesforceObjectMetadata.getFields().forEach(field -> {
                    val salesforceField = generator.generateSalesforceField(config.getContext(), config.getSubContext(), config.getSalesforceHost(), o, field.getName());
                    log.debug("Harvesting metadata for field %s".formatted(field.getName()));
                    fieldNames.add(field.getName());
                    generatedFields.add(salesforceField);
                    salesforceObject.hasField(salesforceField);
                    // The default value is converted with toString, so a non-string default is
                    // stored as its text form, and a null default stays null.
                    salesforceField.defaultValue(field.getDefaultValue() == null ? null : field.getDefaultValue().toString())
                            .length(field.getLength());
                    salesforceField
                            .localId(field.getName())
                            .title(field.getLabel());
                    // Each boolean flag adds one more rdf:type, so a field can carry several of
                    // these classes at once. The formula is only recorded for calculated fields.
                    if (field.isCalculated()) {
                        catalogModel.add(salesforceField.getWrappedResource(), RDF.type, SalesforceKosTerms.CalculatedField);
                        addNullableStringLiteralToModel(salesforceField.getWrappedResource(), SalesforceKosTerms.formula, field.getCalculatedFormula());
                    }
                    if (field.isNillable()) {
                        catalogModel.add(salesforceField.getWrappedResource(), RDF.type, SalesforceKosTerms.NillableField);
                    }
                    if (field.isUnique()) {
                        catalogModel.add(salesforceField.getWrappedResource(), RDF.type, SalesforceKosTerms.UniqueField);
                    }
                    if (field.isCaseSensitive()) {
                        catalogModel.add(salesforceField.getWrappedResource(), RDF.type, SalesforceKosTerms.CaseSensitiveField);
                    }
                    if (field.isSortable()) {
                        catalogModel.add(salesforceField.getWrappedResource(), RDF.type, SalesforceKosTerms.SortableField);
                    }
                    if (field.isCustom()) {
                        catalogModel.add(salesforceField.getWrappedResource(), RDF.type, SalesforceKosTerms.CustomResource);
                    }
                    // A null or empty picklist adds nothing. Otherwise each entry becomes a fresh
                    // blank node typed PicklistValue and linked from the field by allowsValue. It
                    // carries its active flag as a typed boolean literal, plus an optional value
                    // and label.
                    if (field.getPicklistValues() != null && !field.getPicklistValues().isEmpty()) {
                        catalogModel.add(salesforceField.getWrappedResource(), RDF.type, SalesforceKosTerms.PicklistField);
                        field.getPicklistValues().forEach(picklistValue -> {
                            val picklistValueResource = catalogModel.createResource();
                            catalogModel.add(picklistValueResource, RDF.type, SalesforceKosTerms.PicklistValue);
                            catalogModel.add(salesforceField.getWrappedResource(), SalesforceKosTerms.allowsValue, picklistValueResource);
                            catalogModel.add(picklistValueResource, SalesforceKosTerms.picklistItemActiveStatus, ResourceFactory.createTypedLiteral(picklistValue.isActive()));
                            addNullableStringLiteralToModel(picklistValueResource, SalesforceKosTerms.picklistItemValue, picklistValue.getValue());
                            addNullableStringLiteralToModel(picklistValueResource, SalesforceKosTerms.picklistItemLabel, picklistValue.getLabel());
                        });
                    }
                    // References point to an object resource generated from the name alone. The
                    // link therefore exists even if that object was excluded by the filter or the
                    // depth limit and never harvested.
                    if (field.getReferencedObjectNames() != null && !field.getReferencedObjectNames().isEmpty()) {
                        catalogModel.add(salesforceField.getWrappedResource(), RDF.type, SalesforceKosTerms.ReferenceField);
                        field.getReferencedObjectNames().forEach(referencedObjectName -> {
                            val referencedSalesforceObject = generator.generateSalesforceObject(config.getContext(), config.getSubContext(), config.getSalesforceHost(), referencedObjectName);
                            catalogModel.add(salesforceField.getWrappedResource(), SalesforceKosTerms.referencesObject, referencedSalesforceObject.getWrappedResource());
                        });
                    }
                    // Missing or unlisted type names map to null through getFieldTypeResource.
                    addNullableResourceToModel(salesforceField.getWrappedResource(), SalesforceKosTerms.hasFieldType, getFieldTypeResource(field.getType()));
                });

                if (objectMetadata.fieldMetadata != null) {
                    // The object's description comes from the first matching row that carries
                    // object data; later rows do not overwrite it.
                    var foundObjectDescription = false;
                    for (SalesforceFieldQueryMetadata field : objectMetadata.fieldMetadata) {
                        if (fieldNames.contains(field.getQualifiedApiName())) {
                            val o1 = field.getObject();
                            if (o1 != null && !foundObjectDescription) {
                                salesforceObject.description(o1.getDescription());
                                foundObjectDescription = true;
                            }
                            // Generated from the same context, host, object and field name as in
                            // the describe pass, so it refers to the same field. It is emitted
                            // here once its description is set.
                            val salesforceField = generator.generateSalesforceField(config.getContext(), config.getSubContext(), config.getSalesforceHost(), o, field.getQualifiedApiName());
                            salesforceField
                                    .description(field.getDescription())
                                    .emit();
                            // Compliance group and security classification each go through
                            // exact-match helpers that return null for unlisted codes.
                            addNullableResourceToModel(salesforceField.getWrappedResource(), SalesforceKosTerms.hasComplianceGroup, getFieldComplianceGroupResource(field.getComplianceGroup()));
                            addNullableResourceToModel(salesforceField.getWrappedResource(), SalesforceKosTerms.hasSecurityClassification, getFieldSecurityClassification(field.getSecurityClassification()));
                        }
                    }
                }

                if (objectMetadata.customFieldMetadata != null && !objectMetadata.customFieldMetadata.isEmpty()) {
                    var foundObjectStuff = false;
                    for (SalesforceCustomFieldQueryMetadata field : objectMetadata.customFieldMetadata) {
                        // Custom rows are matched on a constructed qualified API name, not a
                        // stored one, against the same set of described field names.
                        if (fieldNames.contains(field.constructQualifiedApiName())) {
                            val o1 = field.getObject();
                            // A matching row with object data marks the object itself as a
                            // CustomResource and copies that object's last-modified agent and
                            // time.
                            if (o1 != null && !foundObjectStuff) {
                                catalogModel.add(salesforceObject.getWrappedResource(), RDF.type, SalesforceKosTerms.CustomResource);
                                addNullableResourceToModel(salesforceObject.getWrappedResource(), KosTerms.lastModifiedBy, getOrCreateAgentResource(field.getObject().getLastModifiedBy()));
                                addNullableZonedDateTimeLiteralToModel(salesforceObject.getWrappedResource(), KosTerms.lastModified, field.getObject().getLastModifiedDate());
                            }
                            val salesforceField = generator.generateSalesforceField(config.getContext(), config.getSubContext(), config.getSalesforceHost(), o, field.constructQualifiedApiName());
                            // The same modifier string resolves to one shared Agent resource
                            // through getOrCreateAgentResource.
                            addNullableResourceToModel(salesforceField.getWrappedResource(), KosTerms.lastModifiedBy, getOrCreateAgentResource(field.getLastModifiedBy()));
                            addNullableZonedDateTimeLiteralToModel(salesforceField.getWrappedResource(), KosTerms.lastModified, field.getLastModifiedDate());
                            addNullableStringLiteralToModel(salesforceField.getWrappedResource(), SalesforceKosTerms.inlineHelpText, field.getInlineHelpText());
                        }
                    }
                }

                salesforceObject
                        .localId(o)
                        .title(objectMetadata.salesforceObjectMetadata.getLabel())
                        .addToCatalog(getCatalogResource(), getCollectorResource())
                        .emit();
                if (objectMetadata.salesforceObjectMetadata.isMergeable()) {
                    catalogModel.add(salesforceObject.getWrappedResource(), RDF.type, SalesforceKosTerms.MergeableObject);
                }
                if (objectMetadata.salesforceObjectMetadata.isQueryable()) {
                    catalogModel.add(salesforceObject.getWrappedResource(), RDF.type, SalesforceKosTerms.QueryableObject);
                }
                // Every describe field is added to the catalog and emitted here, after its parent
                // object. Fields with FieldDefinition rows were already emitted once in the second
                // pass.
                generatedFields.forEach(f -> f.addToCatalog(getCatalogResource(), getCollectorResource()).emit());
            }
        );
    }

    /**
     * Looks up an existing subject that has the given localId and is typed Agent, and otherwise
     * uses a new blank node. The type and localId triples are added either way, which leaves an
     * existing agent unchanged because a Jena model stores each statement once. So two fields
     * modified by the same user string point at one agent; null input returns null.
     */
    private Resource getOrCreateAgentResource(String modifiedBy) {
        Resource ret = null;
        if (modifiedBy != null) {
            val modifiedByLiteral = ResourceFactory.createStringLiteral(modifiedBy);
            val agentResource = getCatalogModel().listSubjectsWithProperty(KosTerms.localId, modifiedByLiteral).
                    filterKeep(r -> getCatalogModel().contains(r, RDF.type, KosTerms.Agent))
                    .nextOptional()
                    .orElse(getCatalogModel().createResource());
            getCatalogModel().add(agentResource, RDF.type, KosTerms.Agent);
            getCatalogModel().add(agentResource, KosTerms.localId, modifiedByLiteral);
            ret = agentResource;
        }
        return ret;
    }

    /**
     * Depth-first walk. The object is described and stored before its references are visited, so a
     * cycle stops when it reaches a name already in the map. The filter runs per element as the
     * stream is consumed, so a name added by an earlier recursive call is not visited again from
     * this loop. With maxDepth 1, a configured object's referenced objects are described at depth
     * 1, but their own references are not followed.
     */
    private void getBasicMetadata(Map<String, SalesforceObjectMetadataContainer> objectMap, String o, int currentDepth, int maxDepth, SalesforceApi api) {
        log.debug("Fetching basic information for object %s".formatted(o));
        val salesforceObjectMetadata = api.describeObject(o);
        objectMap.put(o, new SalesforceObjectMetadataContainer(salesforceObjectMetadata));
        if (currentDepth < maxDepth) {
            salesforceObjectMetadata.getFields().stream()
                    .map(SalesforceObjectMetadata.SalesforceFieldMetadata::getReferencedObjectNames)
                    .flatMap(Collection::stream)
                    .filter(Predicate.not(objectMap::containsKey))
                    .forEach(relatedObjectName -> getBasicMetadata(objectMap, relatedObjectName, currentDepth + 1, maxDepth, api));
        }
    }

    /**
     * Exact, case-sensitive match of the API compliance group code; null or any unlisted code
     * returns null.
     */
    private Resource getFieldComplianceGroupResource(String complianceGroup) {
        Resource ret = null;
        if (complianceGroup != null) {
            switch (complianceGroup) {
                case "CCPA" -> ret = SalesforceKosTerms.COMPLIANCE_GROUP_CCPA;
                case "COPPA" -> ret = SalesforceKosTerms.COMPLIANCE_GROUP_COPPA;
                case "GDPR" -> ret = SalesforceKosTerms.COMPLIANCE_GROUP_GDPR;
                case "HIPAA" -> ret = SalesforceKosTerms.COMPLIANCE_GROUP_HIPAA;
                case "PCI" -> ret = SalesforceKosTerms.COMPLIANCE_GROUP_PCI;
                case "PersonalInfo" -> ret = SalesforceKosTerms.COMPLIANCE_GROUP_PERSONAL_INFORMATION;
                case "PII" -> ret = SalesforceKosTerms.COMPLIANCE_GROUP_PII;
            }
        }
        return ret;
    }

    /**
     * Maps the API type names exactly as written, including mixed case such as "anyType";
     * anything else returns null.
     */
    private Resource getFieldTypeResource(String type) {
        Resource ret = null;
        if (type != null) {
            switch (type) {
                case "string" -> ret = SalesforceKosTerms.FIELD_TYPE_STRING;
                case "boolean" -> ret = SalesforceKosTerms.FIELD_TYPE_BOOLEAN;
                case "int" -> ret = SalesforceKosTerms.FIELD_TYPE_INT;
                case "double" -> ret = SalesforceKosTerms.FIELD_TYPE_DOUBLE;
                case "date" -> ret = SalesforceKosTerms.FIELD_TYPE_DATE;
                case "datetime" -> ret = SalesforceKosTerms.FIELD_TYPE_DATETIME;
                case "base64" -> ret = SalesforceKosTerms.FIELD_TYPE_BASE64;
                case "id" -> ret = SalesforceKosTerms.FIELD_TYPE_ID;
                case "reference" -> ret = SalesforceKosTerms.FIELD_TYPE_REFERENCE;
                case "currency" -> ret = SalesforceKosTerms.FIELD_TYPE_CURRENCY;
                case "textarea" -> ret = SalesforceKosTerms.FIELD_TYPE_TEXT_AREA;
                case "percent" -> ret = SalesforceKosTerms.FIELD_TYPE_PERCENT;
                case "phone" -> ret = SalesforceKosTerms.FIELD_TYPE_PHONE;
                case "url" -> ret = SalesforceKosTerms.FIELD_TYPE_URL;
                case "email" -> ret = SalesforceKosTerms.FIELD_TYPE_EMAIL;
                case "combobox" -> ret = SalesforceKosTerms.FIELD_TYPE_COMBOBOX;
                case "picklist" -> ret = SalesforceKosTerms.FIELD_TYPE_PICKLIST;
                case "multipicklist" -> ret = SalesforceKosTerms.FIELD_TYPE_MULTI_PICKLIST;
                case "anyType" -> ret = SalesforceKosTerms.FIELD_TYPE_ANY_TYPE;
                case "location" -> ret = SalesforceKosTerms.FIELD_TYPE_LOCATION;
            }
        }
        return ret;
    }

    /**
     * Same scheme as the compliance group helper: five exact classification names, and null or
     * anything else gives null.
     */
    private Resource getFieldSecurityClassification(String securityClassification) {
        Resource ret = null;
        if (securityClassification != null) {
            switch (securityClassification) {
                case "Public" -> ret = SalesforceKosTerms.SECURITY_CLASSIFICATION_PUBLIC;
                case "Internal" -> ret = SalesforceKosTerms.SECURITY_CLASSIFICATION_INTERNAL;
                case "Confidential" -> ret = SalesforceKosTerms.SECURITY_CLASSIFICATION_CONFIDENTIAL;
                case "Restricted" -> ret = SalesforceKosTerms.SECURITY_CLASSIFICATION_RESTRICTED;
                case "MissionCritical" -> ret = SalesforceKosTerms.SECURITY_CLASSIFICATION_MISSION_CRITICAL;
            }
        }
        return ret;
    }

    @Override
    protected String getCollectorName() {
        return COLLECTOR_NAME;
    }

    /**
     * The category is the same constant as the collector name.
     */
    @Override
    protected String getCollectorCategory() {
        return COLLECTOR_NAME;
    }
}
