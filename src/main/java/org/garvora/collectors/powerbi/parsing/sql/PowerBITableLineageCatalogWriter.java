/*
 * Adapts the shared lineage catalog writer so that a Power BI table, not a database view or table,
 * becomes the subject of lineage statements. writeLineageStatements forwards to the base class,
 * with the table name as both display and unique name and with no activity resources. The base
 * class then calls back into writeColumnLineage. That override mints the Power BI table IRI and
 * adds one sourcedDataFrom statement to the catalog model for each source column of each resolved
 * result column.
 */
package org.garvora.collectors.powerbi.parsing.sql;

import java.util.Collections;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.DatabaseAsset;
import org.garvora.collectors.jdbc.DatabaseCollectorContext;
import org.garvora.collectors.jdbc.JdbcIriMint;
import org.garvora.collectors.jdbc.parsing.AbstractLineageCatalogWriter;
import org.garvora.collectors.jdbc.parsing.ParsedSelect;
import org.garvora.collectors.jdbc.parsing.SelectResolutionContext;
import org.garvora.collectors.jdbc.parsing.SelectResultColumn;
import org.garvora.collectors.powerbi.DatabaseInfo;
import org.garvora.collectors.powerbi.PowerBiIriMint;
import org.garvora.collectors.powerbi.model.PowerBITable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance is created per Power BI table. It carries the tenant and schemaless setting that
 * the IRIs minted in writeColumnLineage need.
 */
public class PowerBITableLineageCatalogWriter extends AbstractLineageCatalogWriter {

    private static final Logger log = LoggerFactory.getLogger(PowerBITableLineageCatalogWriter.class);
    /**
     * Part of every Power BI table IRI this writer mints.
     */
    private final String tenantId;

    private final PowerBiIriMint powerBiMint;

    /**
     * When true, source columns are minted with the database name in place of the parsed schema
     * name.
     */
    private final boolean isSchemaLess;

    public PowerBITableLineageCatalogWriter(String tenantId,
                                            Model catalogModel,
                                            JdbcIriMint mint,
                                            PowerBiIriMint powerBiMint,
                                            boolean isSchemaLess) {
        super(catalogModel, mint);
        this.powerBiMint = powerBiMint;
        this.tenantId = tenantId;
        this.isSchemaLess = isSchemaLess;
    }

    /**
     * Passes the table name twice, as both resourceName and resourceUniqueName. The activity
     * provider lambda always returns an empty list, so no activity resources are supplied for
     * Power BI tables.
     */
    public void writeLineageStatements(KosCollectorLogMessageHandler logMessageHandler,
                                       SelectResolutionContext selectResolutionContext,
                                       DatabaseInfo dbInfo,
                                       String parentName,
                                       PowerBITable powerbiTable,
                                       ParsedSelect parsedSelect,
                                       DatabaseCollectorContext collectorContext
    ) {
        super.writeLineageStatements(logMessageHandler, selectResolutionContext,dbInfo.getDatabaseAsset(),
                parentName,
                powerbiTable.getName(),
                powerbiTable.getName(),
                parsedSelect,
                (s, t) -> Collections.emptyList(), collectorContext
        );
    }

    /**
     * Mints the Power BI table IRI and links it to each source column. It returns that IRI even
     * when nothing was linked.
     */
    @Override
    public Resource writeColumnLineage(KosCollectorLogMessageHandler logMessageHandler,
                                          SelectResolutionContext selectResolutionContext,
                                          DatabaseAsset databaseAsset,
                                          final String parentName, String resourceName, String resourceUniqueName,
                                          List<SelectResultColumn> selectResultColumns,
                                          ActivityResourceProvider activityResourceProvider, DatabaseCollectorContext collectorContext) {
        // Built from the asset's context and subcontext, the tenant, the parent name and the
        // unique name, so it matches the IRI of the same table when minted elsewhere from those
        // same values.
        Resource powerBiTableResource = powerBiMint.coinPowerBITableUri(databaseAsset.getContext(), databaseAsset.getSubContext(), tenantId, parentName, resourceUniqueName);

        // Null and empty are reported with different messages. In both cases no statements are
        // added.
        if (selectResultColumns != null) {
            if (selectResultColumns.isEmpty()) {
                selectResolutionContext.getErrorHandler().handleError(logMessageHandler,
                        "SQL parsing and resolution for Power BI Table %s which uses a Query found no result columns".formatted(resourceName));
            } else {
                // Duplicate source columns mint the same IRI. Adding the same statement again
                // leaves a Jena model unchanged, so each link is stored once.
                selectResultColumns.forEach(selectResultColumn -> {
                    selectResultColumn.getSourceColumns().forEach(selectSourceColumn -> {
                        // For example, with isSchemaLess true and a database asset named sales, a
                        // source column parsed under schema dbo is minted with schema sales
                        // instead.
                        String schema = isSchemaLess ? databaseAsset.getName() : selectSourceColumn.getSchemaName();
                        Resource sourceColumnIri = mint.coinColumnUri(
                                collectorContext.buildSourceColumnDatabaseAsset(databaseAsset, selectSourceColumn),
                                schema,
                                selectSourceColumn.getTableName(),
                                selectSourceColumn.getName());
                        // link the power bi table to the column(s) of the database source
                        getCatalogModel().add(powerBiTableResource, KosTerms.sourcedDataFrom, sourceColumnIri);
                    });
                });
            }
        } else {
            // Reports a null column list through the same error handler that
            // parseLineageFromTableSQL set on the resolution context.
            selectResolutionContext.getErrorHandler().handleError(logMessageHandler,
                    "Cannot catalog column lineage information for Power BI Table which uses a SQL statement: "
                            + resourceUniqueName
            );
        }
        // Returned in every case, including when an error was reported above.
        return powerBiTableResource;
    }
}
