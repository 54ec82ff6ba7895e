/*
 * Writes column-level lineage for one table-like resource into an RDF catalog model.
 * writeColumnLineage coins the resource's table IRI. For each parsed result column it coins a
 * target column IRI and links it to every source column IRI with a selects or calculates
 * predicate. It also attaches any qualified derivations for the activities the provider returns,
 * and gives expression columns their formula and an expression-column type. Null or empty result
 * columns are reported through the resolution context's error handler rather than thrown, and the
 * table IRI is returned in every case.
 */
package org.garvora.collectors.jdbc.parsing;

import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;
import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.DatabaseAsset;
import org.garvora.collectors.jdbc.DatabaseCollectorContext;
import org.garvora.collectors.jdbc.JdbcIriMint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableLineageCatalogWriter extends AbstractLineageCatalogWriter {
    private static final Logger log = LoggerFactory.getLogger(TableLineageCatalogWriter.class);

    public TableLineageCatalogWriter(final Model catalogModel, final JdbcIriMint mint) {
        super(catalogModel, mint);
    }

    @Override
    public Resource writeColumnLineage(
            final KosCollectorLogMessageHandler logMessageHandler,
            final SelectResolutionContext selectResolutionContext,
            final DatabaseAsset databaseAsset,
            final String databaseSchema,
            final String resourceName,
            final String resourceUniqueName,
            final List<SelectResultColumn> selectResultColumns,
            final ActivityResourceProvider activityResourceProvider,
            final DatabaseCollectorContext collectorContext) {
        // The table IRI is coined before any checks, so it is returned even when no lineage can be
        // written.
        final Resource tableResource = mint.coinTableUri(databaseAsset, databaseSchema, resourceUniqueName);
        if (selectResultColumns != null) {
            // An empty list is reported as an error, but processing continues and the loop below
            // then adds nothing.
            if (selectResultColumns.isEmpty()) {
                selectResolutionContext.getErrorHandler().handleError(logMessageHandler,
                        "SQL parsing and resolution for view " + resourceName + " found no result columns");
            }
            // The resource's known column names are fetched once, so each result column name can
            // be matched against them for case resolution.
            final List<String> resourceColumns = getColumnsForCaseResolution(selectResolutionContext,
                    logMessageHandler, ParsedTable.builder()
                            .databaseName(databaseAsset.getName())
                            .name(resourceName)
                            .schemaName(databaseSchema)
                            .build());
            selectResultColumns.forEach(selectResultColumn -> {
                // The parsed name may differ in case from the catalogued one; the resolved name is
                // used so the coined column IRI matches the one recorded for the table.
                String columnName = findColumnName(selectResolutionContext, logMessageHandler, resourceColumns,
                        databaseAsset, databaseSchema, resourceUniqueName, selectResultColumn.getName());
                final Resource resultColumnIri = mint.coinColumnUri(
                        databaseAsset, databaseSchema, resourceUniqueName,
                        columnName);
                // An expression column such as a+b gets calculatesValueFrom, while a plain column
                // reference gets selectsDataFrom.
                Property lineagePredicate = selectResultColumn.isExpressionColumn() ? KosTerms.calculatesValueFrom
                        : KosTerms.selectsDataFrom;
                selectResultColumn.getSourceColumns().forEach(selectSourceColumn -> {
                    // A source column may belong to another database, so its asset is built from
                    // the source column rather than reusing the target's asset.
                    final Resource sourceColumnIri = mint.coinColumnUri(
                            collectorContext.buildSourceColumnDatabaseAsset(databaseAsset, selectSourceColumn),
                            selectSourceColumn.getSchemaName(), selectSourceColumn.getTableName(),
                            selectSourceColumn.getName());
                    getCatalogModel().add(resultColumnIri, lineagePredicate, sourceColumnIri);
                    List<Resource> activityResources = activityResourceProvider
                            .getActivityResourcesFor(sourceColumnIri, resultColumnIri);
                    // A null list means there are no activities for this source and target pair,
                    // and only the direct lineage triple is kept.
                    if (activityResources != null) {
                        activityResources.forEach(
                                activityResource -> writeQualifiedDerivation(
                                        resultColumnIri, sourceColumnIri, activityResource));
                    }
                });
                if (selectResultColumn.isExpressionColumn()) {
                    // The String overload of Model.add stores the formula as a literal on the
                    // result column.
                    getCatalogModel().add(
                            resultColumnIri,
                            KosTerms.expressionFormula,
                            selectResultColumn.getExpressionFormula());
                    getCatalogModel().add(
                            resultColumnIri,
                            RDF.type,
                            KosTerms.ExpressionColumn);
                }
            });
        } else {
            // Null means resolution failed, and nothing beyond returning the table IRI happens.
            selectResolutionContext.getErrorHandler().handleError(logMessageHandler,
                    "Cannot catalog view column lineage information for view " + resourceName);
        }
        return tableResource;
    }
}
