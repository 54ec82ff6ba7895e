/*
 * Turns a resolved parsed SELECT into RDF lineage statements in one shared catalog model.
 * writeLineageStatements first lets writeColumnLineage produce the IRI of the view or table
 * resource, which is null by default. It then links that resource to the source columns of its
 * GROUP BY, ORDER BY, HAVING and WHERE expressions, adding a PROV qualified derivation for each
 * activity the ActivityResourceProvider returns. The catalog model and IRI mint are fixed at
 * construction. The case-resolution helpers let subclasses swap a parsed column name for the
 * catalog's spelling, and the status-reporting error handler records lineage problems as
 * incomplete curation statuses.
 */
package org.garvora.collectors.jdbc.parsing;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.jena.graph.Node;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;
import org.garvora.CollectorException;
import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.KosCollectorsTerms;
import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.DatabaseAsset;
import org.garvora.collectors.jdbc.DatabaseCollectorContext;
import org.garvora.collectors.jdbc.JdbcIriMint;
import org.garvora.external_ontologies.PROV;

/**
 * Database-agnostic base class to implement catalog resource lineage.
 * <p>
 * Implementers can override writeColumnLineage().
 * <p>
 * For applications, public void writeLineageStatements(..) is the main interface that's
 * called. Implementors may override other methods if needed.
 * <p>
 * <pre>{@code
 * DatabaseLineageCatalogWriterImpl:
 *     public Resource writeColumnLineage(
 *          KosCollectorLogMessageHandler logMessageHandler,
 *          SelectResolutionContext selectResolutionContext,
 *          DatabaseAsset databaseAsset,
 *          String databaseSchema,
 *          String resourceName,
 *          String resourceUniqueName,
 *          List<SelectResultColumn> selectResultColumns,
 *          ActivityResourceProvider activityResourceProvider,
 *          DatabaseCollectorContext collectorContext
 *     ) {
 *   ...
 * }
 * }</pre>
 */
@Data
@Slf4j
public abstract class AbstractLineageCatalogWriter {
    /**
     * Context object to fetch resources with Activity semantics, which are used to express a qualification relationship.
     */
    public interface ActivityResourceProvider {
        /**
         * Returns the activities that qualify the link from the information resource to the
         * target; a null or empty list means no qualified derivation is written for that pair.
         */
        List<Resource> getActivityResourcesFor(Resource information, Resource target);
    }

    /**
     * Every triple written by this class and by its error handler goes into this one model.
     */
    @NonNull
    protected final Model catalogModel;
    @NonNull
    protected final JdbcIriMint mint;

    public AbstractLineageCatalogWriter(@NonNull Model catalogModel, @NonNull JdbcIriMint mint) {
        this.catalogModel = catalogModel;
        this.mint = mint;
    }


    /**
     * Default implementation is a no-op suitable for minimal parsing. Implementers can generate RDF for derivation links and
     * other statements.
     */
    public Resource writeColumnLineage(
            KosCollectorLogMessageHandler logMessageHandler,
            SelectResolutionContext selectResolutionContext,
            DatabaseAsset databaseAsset,
            String databaseSchema,
            String resourceName,
            String resourceUniqueName,
            List<SelectResultColumn> selectResultColumns,
            ActivityResourceProvider activityResourceProvider,
            DatabaseCollectorContext collectorContext
    ) {
        // Returning null makes writeLineageStatements write no clause lineage at all, because
        // collectConstraintClauseExpressionLineage does nothing without a resource IRI.
        return null;
    }

    /**
     * Requires a resolved ParsedSelect and throws CollectorException before writing anything
     * otherwise. Column lineage has to run first, because the IRI it returns is the subject of
     * every clause triple that follows.
     */
    public void writeLineageStatements(
            KosCollectorLogMessageHandler logMessageHandler,
            SelectResolutionContext selectResolutionContext,
            DatabaseAsset databaseAsset,
            String databaseSchema,
            String resourceName,
            String resourceUniqueName,
            ParsedSelect parsedSelect,
            ActivityResourceProvider activityResourceProvider,
            DatabaseCollectorContext collectorContext
    ) {
        if (!parsedSelect.isResolved()) {
            throw new CollectorException("Cannot add lineage from a ParsedSelect that is not resolved");
        } else {
            List<SelectResultColumn> selectResultColumns = parsedSelect.getResultColumns();
            Resource resourceIri = writeColumnLineage(
                    logMessageHandler,
                    selectResolutionContext,
                    databaseAsset,
                    databaseSchema,
                    resourceName,
                    resourceUniqueName,
                    selectResultColumns,
                    activityResourceProvider,
                    collectorContext
            );

            // The GROUP BY and ORDER BY lists are passed as returned; a null list is skipped
            // inside the collector rather than here.
            collectConstraintClauseExpressionLineage(
                    databaseAsset,
                    resourceIri,
                    mint,
                    parsedSelect.getGroupByExpressions(),
                    KosTerms.hasRowsAggregatedBy,
                    activityResourceProvider,
                    collectorContext
            );

            collectConstraintClauseExpressionLineage(
                    databaseAsset,
                    resourceIri,
                    mint,
                    parsedSelect.getOrderByExpressions(),
                    KosTerms.hasRowsOrderedBy,
                    activityResourceProvider,
                    collectorContext
            );

            // HAVING and WHERE are single optional expressions wrapped in one-element lists, and
            // both map to hasRowsFilteredBy, so the output does not tell which clause a filtering
            // column came from.
            if (parsedSelect.getHavingExpression() != null) {
                collectConstraintClauseExpressionLineage(
                        databaseAsset,
                        resourceIri,
                        mint,
                        List.of(parsedSelect.getHavingExpression()),
                        KosTerms.hasRowsFilteredBy,
                        activityResourceProvider,
                        collectorContext
                );
            }
            if (parsedSelect.getWhereExpression() != null) {
                collectConstraintClauseExpressionLineage(
                        databaseAsset,
                        resourceIri,
                        mint,
                        List.of(parsedSelect.getWhereExpression()),
                        KosTerms.hasRowsFilteredBy,
                        activityResourceProvider,
                        collectorContext
                );
            }
        }

    }

    /**
     * Returns an error handler that logs lineage problems and records an incomplete curation status
     * for the context resource within the given catalog.
     */
    public final ErrorHandler getResourceStatusReportingErrorHandler(Resource contextResource, Resource catalogResource) {
        // Both overloads log through the message handler under the Lineage type and then attach a
        // curation status. The Throwable overload reports an error message instead of a warning
        // and also passes the exception to the logger.
        return new ErrorHandler() {
            @Override
            public void handleError(KosCollectorLogMessageHandler logMessageHandler, String description) {
                log.warn(logMessageHandler.handleWarningMessage(
                        KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                        description
                ));
                addResourceCurationStatus(contextResource, description);
            }

            @Override
            public void handleError(KosCollectorLogMessageHandler logMessageHandler, String description, Throwable t) {
                log.warn(logMessageHandler.handleErrorMessage(
                        KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Lineage,
                        description,
                        null,
                        t
                ), t);
                addResourceCurationStatus(contextResource, description);
            }

            // Each call creates a new blank node. Reporting two problems for the same resource
            // therefore yields two separate incomplete statuses, each with its own description and
            // with the catalog resource as its context.
            private void addResourceCurationStatus(Resource resource, String description) {
                Resource curationStatusResource = getCatalogModel().createResource();
                getCatalogModel().add(
                        curationStatusResource,
                        RDF.type,
                        KosTerms.ResourceCurationStatus
                );
                getCatalogModel().add(
                        resource,
                        KosTerms.hasCurationStatus,
                        curationStatusResource
                );
                getCatalogModel().add(
                        curationStatusResource,
                        KosTerms.hasCatalogContext,
                        catalogResource
                );
                getCatalogModel().add(
                        curationStatusResource,
                        KosTerms.hasCurationStatusType,
                        KosTerms.RESOURCE_CURATION_STATUS_TYPE_INCOMPLETE
                );
                getCatalogModel().add(
                        curationStatusResource,
                        KosTerms.curationStatusDescription,
                        description
                );
            }
        };

    }

    /**
     * Does nothing when the expression list or the resource IRI is null. For each source column of
     * each expression it mints the column IRI, adds the triple resourceIri relationshipType
     * column, and then writes one qualified derivation per returned activity. Example: a WHERE on
     * a.x and b.y with one activity yields two hasRowsFilteredBy triples and up to two
     * derivations.
     */
    protected void collectConstraintClauseExpressionLineage(
            DatabaseAsset databaseAsset,
            Resource resourceIri,
            JdbcIriMint mint,
            List<ConstraintClauseExpression> constraintClauseExpressions,
            Property relationshipType,
            ActivityResourceProvider activityResourceProvider,
            DatabaseCollectorContext collectorContext
    ) {
        if (constraintClauseExpressions != null && resourceIri != null) {
            constraintClauseExpressions.forEach(groupByExpression -> {
                groupByExpression.getSourceColumns().forEach(sourceColumn -> {
                    // The asset is derived for each source column by the collector context from
                    // databaseAsset and the column, and the IRI is then minted from that asset and
                    // the column's own schema, table and name.
                    Resource sourceColumnIri = mint.coinColumnUri(
                            collectorContext.buildSourceColumnDatabaseAsset(databaseAsset, sourceColumn),
                            sourceColumn.getSchemaName(),
                            sourceColumn.getTableName(),
                            sourceColumn.getName()
                    );
                    // A Jena model is a set of statements, so a column repeated across expressions
                    // or clauses adds no second identical triple.
                    getCatalogModel().add(
                            resourceIri,
                            relationshipType,
                            sourceColumnIri
                    );

                    List<Resource> activityResources = activityResourceProvider.getActivityResourcesFor(
                            sourceColumnIri,
                            resourceIri
                    );
                    // A null activity list is treated like an empty one.
                    if (activityResources != null) {
                        activityResources.forEach((activityResource) -> {
                            writeQualifiedDerivation(
                                    resourceIri,
                                    sourceColumnIri,
                                    activityResource
                            );
                        });
                    }
                });
            });
        }

    }

    /**
     * Writes a PROV qualified derivation from the source resource to the target resource, qualified by the activity.
     */
    protected void writeQualifiedDerivation(
            Resource targetResource,
            Resource sourceResource,
            Resource activityResource
    ) {
        //if targetResource --> qualifiedDerivation[entity]sourceResource exists, don't make another one.
        boolean dup = catalogModel.getGraph().find(targetResource.asNode(), PROV.qualifiedDerivation.asNode(), Node.ANY)
                .toList().stream()
                .anyMatch(t -> catalogModel.getGraph()
                        .contains(t.getObject(), PROV.entity.asNode(), sourceResource.asNode())
                );
        // The duplicate check ignores the activity. Once any derivation from sourceResource exists
        // on targetResource, later activities for the same pair are not recorded. Example:
        // activities A1 then A2 for column c give one blank node with entity c and hadActivity A1.
        if (!dup) {
            // The qualification is a blank node linked from the target that carries the source as
            // prov:entity and the activity as prov:hadActivity.
            Resource qdResource = catalogModel.createResource();
            catalogModel.add(
                    qdResource,
                    PROV.entity,
                    sourceResource
            );
            catalogModel.add(
                    qdResource,
                    PROV.hadActivity,
                    activityResource
            );
            catalogModel.add(
                    targetResource,
                    PROV.qualifiedDerivation,
                    qdResource
            );
        }
    }

    /**
     * Returns the table's column names only when the context supports case mismatch. Otherwise, or
     * when the lookup throws SQLException (which is reported through the context's error handler
     * first), it returns null, and findColumnName then keeps the name as written in the SQL.
     */
    protected List<String> getColumnsForCaseResolution(
            SelectResolutionContext selectResolutionContext,
            KosCollectorLogMessageHandler logMessageHandler,
            ParsedTable table
    ) {
        List<String> resourceColumns = null;
        if (selectResolutionContext.supportsCaseMisMatch()) {
            try {
                resourceColumns = selectResolutionContext.getColumns(table);
            } catch (SQLException e) {
                selectResolutionContext.getErrorHandler().handleError(
                        logMessageHandler,
                        String.format(
                                "An error occurred finding columns for %s in database %s schema %s. " +
                                        "This prevents checking that the case of the identifiers are accurate,otherwise parsing will continue " +
                                        "and the case used in the SQL statement will be used for lineage calculations.",
                                table.getDatabaseName(),
                                table.getDatabaseName(),
                                table.getSchemaName()
                        ),
                        e
                );
            }
        }
        return resourceColumns;
    }


    /**
     * Maps a parsed result column name onto the catalog's spelling by case-insensitive match.
     * Example: parsed ORDER_ID with columns [order_id, total] returns order_id. With null
     * resourceColumns the parsed name is returned unchanged. With no match the error handler is
     * told and the parsed name is still returned. If several columns differ only by case, the
     * first in list order wins.
     */
    protected String findColumnName(
            SelectResolutionContext selectResolutionContext,
            KosCollectorLogMessageHandler logMessageHandler,
            List<String> resourceColumns,
            DatabaseAsset databaseAsset,
            String databaseSchema,
            String parentResourceName,
            String selectResultName
    ) {
        String columnName = selectResultName;
        if (resourceColumns != null) {
            Optional<String> optionalColumn = resourceColumns.stream()
                    .filter(
                            columnInfo -> columnInfo.equalsIgnoreCase(selectResultName)
                    ).findFirst();

            if (optionalColumn.isEmpty()) {
                selectResolutionContext.getErrorHandler().handleError(
                        logMessageHandler,
                        String.format(
                                "The column (%s) which was parsed from the SQL statement was not found in the view/table %s in database %s schema %s. " +
                                        "Something may have gone wrong with parsing the statement. " +
                                        "The column name from the SQL statement will be used and a link may be missing from the view column.",
                                selectResultName,
                                parentResourceName,
                                databaseAsset.getName(),
                                databaseSchema
                        )
                );
            } else {
                columnName = optionalColumn.get();
            }
        }
        return columnName;
    }

    /**
     * Delegates to the full writeLineageStatements with an activity resource provider that returns no activities.
     */
    public final void writeLineageStatements(
            KosCollectorLogMessageHandler logMessageHandler,
            SelectResolutionContext selectResolutionContext,
            DatabaseAsset databaseAsset,
            String databaseSchema,
            String resourceName,
            String resourceUniqueName,
            ParsedSelect parsedSelect,
            DatabaseCollectorContext collectorContext
    ) {
        // The provider returns an empty list for every pair, so clause triples are still written
        // but no qualified derivations.
        writeLineageStatements(
                logMessageHandler,
                selectResolutionContext,
                databaseAsset,
                databaseSchema,
                resourceName,
                resourceUniqueName,
                parsedSelect,
                (source, target) -> Collections.emptyList(),
                collectorContext
        );

    }


}
