/*
 * Writes stored-procedure and function lineage as triples into the catalog model.
 * writeColumnLineage mints the routine resource and links it to each source column of its select
 * result columns. The insert and update writers take a routine resource and mark the target table
 * as generated by it. They then link each target column to its source columns with
 * rowsInsertedFrom or rowsUpdatedFrom. Table names pass through the context's literal identifier
 * converter, a missing schema or database defaults to the routine's own, and problems go to the
 * resolution context's error handler instead of being thrown.
 */
package org.garvora.collectors.jdbc.parsing;

import java.sql.SQLException;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.KosTerms;
import org.garvora.collectors.jdbc.DatabaseAsset;
import org.garvora.collectors.jdbc.DatabaseCollectorContext;
import org.garvora.collectors.jdbc.JdbcIriMint;
import org.garvora.collectors.jdbc.LiteralIdentifierConverter;
import org.garvora.external_ontologies.PROV;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDatabaseRoutineLineageCatalogWriter extends AbstractLineageCatalogWriter {
  private static final Logger log = LoggerFactory.getLogger(AbstractDatabaseRoutineLineageCatalogWriter.class);

  public AbstractDatabaseRoutineLineageCatalogWriter(Model catalogModel, JdbcIriMint mint) {
    super(catalogModel, mint);
  }

  /**
   * The routine IRI is built from the specific name. routineName is used only in error messages.
   */
  protected abstract Resource coinRoutineIri(DatabaseAsset databaseAsset, String databaseSchema, String routineSpecificName);

  @Override
  public Resource writeColumnLineage(KosCollectorLogMessageHandler logMessageHandler, SelectResolutionContext selectResolutionContext, DatabaseAsset databaseAsset, String databaseSchema, String routineName, String routineSpecificName, List<SelectResultColumn> selectResultColumns, ActivityResourceProvider activityResourceProvider, DatabaseCollectorContext collectorContext) {
    // Minted before any check, so a routine resource is returned even when no lineage can be
    // written.
    Resource routineResource = coinRoutineIri(databaseAsset, databaseSchema, routineSpecificName);
    if (selectResultColumns != null) {
      // An empty list is reported but adds nothing. A null list is reported separately in the else
      // branch.
      if (selectResultColumns.isEmpty()) {
        selectResolutionContext.getErrorHandler().handleError(logMessageHandler, "SQL parsing and resolution for stored procedure or function " + routineName + " found no result columns for one of the SQL statements in the procedure/function.");
      }
      selectResultColumns.forEach(selectResultColumn -> selectResultColumn.getSourceColumns().forEach(selectSourceColumn -> {
        // The source schema, table and column names are used exactly as the parsed column reports
        // them, with no conversion or default here.
        Resource sourceColumnIri = mint.coinColumnUri(collectorContext.buildSourceColumnDatabaseAsset(databaseAsset, selectSourceColumn), selectSourceColumn.getSchemaName(), selectSourceColumn.getTableName(), selectSourceColumn.getName());
        getCatalogModel().add(routineResource, KosTerms.sourcedDataFrom, sourceColumnIri);
      }));
    } else {
      selectResolutionContext.getErrorHandler().handleError(logMessageHandler, "Cannot catalog column lineage information for stored procedure or function " + routineName);
    }
    return routineResource;
  }

  public void writeLineageInsertStatements(KosCollectorLogMessageHandler logMessageHandler, SelectResolutionContext selectResolutionContext, DatabaseAsset databaseAsset, String databaseSchema, String routineName, Resource routineResource, ParsedInsertUpdate parsedInsertUpdate, DatabaseCollectorContext collectorContext
  ) {
    // Without a target table, only an error is reported and nothing is added.
    if (parsedInsertUpdate.getUpdatedTable() != null) {
      List<String> tableColumns = null;
      try {
        // On failure, tableColumns stays null. The all-columns fallback below is then skipped, and
        // findColumnName receives null.
        tableColumns = selectResolutionContext.getColumns(parsedInsertUpdate.getUpdatedTable());
      } catch (SQLException e) {
        selectResolutionContext.getErrorHandler().handleError(logMessageHandler, "A problem occurred while parsing an insert statement for stored procedure or function %s; unable to retrieve column names for table %s, lineage may be missing for this insert statement.".formatted(routineName, parsedInsertUpdate.getUpdatedTable().getName()), e);
      }
      String tableName = collectorContext.getLiteralIdentifierConverter().convertLiteralIdentifier(parsedInsertUpdate.getUpdatedTable().getName());
      // Example with the Oracle converter: for "Sales".orders in a routine of schema APP and
      // database DB1, the schema is Sales, the table is ORDERS and the database is DB1.
      String tableSchema = parsedInsertUpdate.getUpdatedTable().getSchemaName() != null ? collectorContext.getLiteralIdentifierConverter().convertLiteralIdentifier(parsedInsertUpdate.getUpdatedTable().getSchemaName()) : databaseSchema;
      String tableDatabase = parsedInsertUpdate.getUpdatedTable().getDatabaseName() != null ? collectorContext.getLiteralIdentifierConverter().convertLiteralIdentifier(parsedInsertUpdate.getUpdatedTable().getDatabaseName()) : databaseAsset.getName();
      // A database name equal to the routine's, ignoring case, reuses the routine's asset.
      // Otherwise a new asset is built with that name as its id, copying location, context and
      // subcontext.
      DatabaseAsset tableDatabaseAsset = tableDatabase.equalsIgnoreCase(databaseAsset.getName()) ? databaseAsset : DatabaseAsset.builder().name(tableDatabase).location(databaseAsset.getLocation()).id(tableDatabase).context(databaseAsset.getContext()).subContext(databaseAsset.getSubContext()).build();      Resource tableResource = mint.coinTableUri(tableDatabaseAsset, tableSchema, tableName);
      // The table-level link is added even when no column lineage can be derived below.
      getCatalogModel().add(tableResource, PROV.wasGeneratedBy, routineResource);

      // Without a resolved select, the insert gets only the table-level link.
      if (parsedInsertUpdate.getParsedSelect() != null && parsedInsertUpdate.getParsedSelect().isResolved()) {
        List<InsertUpdateResultColumn> insertColumns = parsedInsertUpdate.getColumns();
        List<SelectResultColumn> resultColumns = parsedInsertUpdate.getParsedSelect().getResultColumns();
        // When the insert names no columns, fall back to all columns of the target table.
        if (insertColumns.isEmpty() && tableColumns != null) {
          // Filled in the order getColumns returned the names, because the loop below pairs
          // columns by position.
          insertColumns.addAll(
              tableColumns.stream()
                  .map(columnName -> InsertUpdateResultColumn.builder().name(columnName)
                      .databaseName(tableDatabase)
                      .schemaName(tableSchema)
                      .tableName(tableName)
                      .build()).toList());
        }
        // Example: three insert columns against two select result columns gives an error and no
        // column links for this statement.
        if (insertColumns.size() != resultColumns.size()) {
          selectResolutionContext.getErrorHandler().handleError(logMessageHandler, "A problem occurred while parsing an insert statement for stored procedure or function "
              + routineName + "; found different number of columns in insert and select statements. This may have been the result of an error parsing the expression or an unsupported function/stored procedure body.");
        } else {
          // The col-th select result column feeds the col-th insert column.
          for (int col = 0; col < resultColumns.size(); ++col) {
            SelectResultColumn resultColumn = resultColumns.get(col);
            String insertColumnName = collectorContext.getColumnLiteralIdentifierConverter().convertLiteralIdentifier(insertColumns.get(col).getName());
            // The converted name is checked against the table's known columns, and the result
            // names the target column IRI.
            insertColumnName = findColumnName(selectResolutionContext, logMessageHandler, tableColumns, tableDatabaseAsset, tableSchema, tableName, insertColumnName);
            Resource resultColumnIri = mint.coinColumnUri(tableDatabaseAsset, tableSchema, tableName, insertColumnName);
            resultColumn.getSourceColumns().forEach(sourceColumn -> {
              // Only the schema gets a default here. Table and column names are used as parsed.
              String schemaName = sourceColumn.getSchemaName() != null ? sourceColumn.getSchemaName() : databaseSchema;
              Resource sourceColumnIri = mint.coinColumnUri(collectorContext.buildSourceColumnDatabaseAsset(databaseAsset, sourceColumn), schemaName, sourceColumn.getTableName(), sourceColumn.getName());
              // The direction is target column rowsInsertedFrom source column.
              getCatalogModel().add(resultColumnIri, KosTerms.rowsInsertedFrom, sourceColumnIri);
            });
          }
        }
      }

    } else {
      selectResolutionContext.getErrorHandler().handleError(logMessageHandler, "SQL parsing insert statement for stored procedure or function " + routineName + " found no tables");
    }
  }

  public void writeLineageUpdateStatements(KosCollectorLogMessageHandler logMessageHandler, SelectResolutionContext selectResolutionContext, DatabaseAsset databaseAsset, String databaseSchema, String routineName, Resource routineResource, ParsedInsertUpdate parsedInsertUpdate, DatabaseCollectorContext collectorContext) {
    if (parsedInsertUpdate.getUpdatedTable() != null) {
      LiteralIdentifierConverter identifierConverter = collectorContext.getLiteralIdentifierConverter();

      // Fetched through getColumnsForCaseResolution rather than getColumns, so this method has no
      // local catch.
      List<String> tableColumns = getColumnsForCaseResolution(selectResolutionContext, logMessageHandler, parsedInsertUpdate.getUpdatedTable());

      String tableName = identifierConverter.convertLiteralIdentifier(parsedInsertUpdate.getUpdatedTable().getName());
      String tableSchema = parsedInsertUpdate.getUpdatedTable().getSchemaName() != null ? identifierConverter.convertLiteralIdentifier(parsedInsertUpdate.getUpdatedTable().getSchemaName()) : databaseSchema;
      String tableDatabase = parsedInsertUpdate.getUpdatedTable().getDatabaseName() != null ? identifierConverter.convertLiteralIdentifier(parsedInsertUpdate.getUpdatedTable().getDatabaseName()) : databaseAsset.getName();
      // Same asset choice as in the insert writer: reuse the routine's asset when the names match
      // ignoring case, otherwise build a new one.
      DatabaseAsset tableDatabaseAsset = tableDatabase.equalsIgnoreCase(databaseAsset.getName()) ?
              databaseAsset :
              DatabaseAsset.builder()
                      .name(tableDatabase)
                      .location(databaseAsset.getLocation())
                      .id(tableDatabase)
                      .context(databaseAsset.getContext())
                      .subContext(databaseAsset.getSubContext())
                      .build();

      Resource tableResource = mint.coinTableUri(tableDatabaseAsset, tableSchema, tableName);
      getCatalogModel().add(tableResource, PROV.wasGeneratedBy, routineResource);

      // With no column list, only the table-level link is written.
      if (parsedInsertUpdate.getColumns() != null) {
        List<InsertUpdateResultColumn> resultColumns = parsedInsertUpdate.getColumns();
        resultColumns.forEach(resultColumn -> {
          String columnName = collectorContext.getColumnLiteralIdentifierConverter().convertLiteralIdentifier(resultColumn.getName());
          // Each updated column name is converted by the column converter, then checked against
          // the target table's columns.
          columnName = findColumnName(selectResolutionContext, logMessageHandler, tableColumns, tableDatabaseAsset, tableSchema, tableName, columnName);
          Resource updateColumnIri = mint.coinColumnUri(tableDatabaseAsset, tableSchema, tableName, columnName);

          resultColumn.getSourceColumns().forEach(sourceColumn -> {
            // Unlike the insert path, the source schema and database are converted and default to
            // the routine's. sourceDatabaseName only feeds the column lookup; the IRI's asset
            // comes from buildSourceColumnDatabaseAsset.
            String sourceSchemaName = sourceColumn.getSchemaName() != null ? identifierConverter.convertLiteralIdentifier(sourceColumn.getSchemaName()) : databaseSchema;
            String sourceDatabaseName = sourceColumn.getDatabaseName() != null ? identifierConverter.convertLiteralIdentifier(sourceColumn.getDatabaseName()) : databaseAsset.getName();
            DatabaseAsset sourceDbAsset = collectorContext.buildSourceColumnDatabaseAsset(databaseAsset, sourceColumn);
            ParsedTable sourceTable = ParsedTable.builder()
                    .databaseName(sourceDatabaseName)
                    .name(identifierConverter.convertLiteralIdentifier(sourceColumn.getTableName()))
                    .schemaName(sourceSchemaName)
                    .build();
            // Each source column triggers a column lookup for its own table, so its name can be
            // matched against that table's columns.
            List<String> sourceTableColumns = getColumnsForCaseResolution(selectResolutionContext, logMessageHandler, sourceTable);
            String sourceColumnName = collectorContext.getColumnLiteralIdentifierConverter().convertLiteralIdentifier(sourceColumn.getName());
            sourceColumnName = findColumnName(selectResolutionContext, logMessageHandler, sourceTableColumns, sourceDbAsset, sourceTable.getSchemaName(), sourceTable.getName(), sourceColumnName);
            Resource sourceColumnIri = mint.coinColumnUri(sourceDbAsset, sourceTable.getSchemaName(), sourceTable.getName(), sourceColumnName);
            // The direction is updated column rowsUpdatedFrom source column.
            getCatalogModel().add(updateColumnIri, KosTerms.rowsUpdatedFrom, sourceColumnIri);
          });
        });
      }

    } else {
      // A statement without a target table only reports an error.
      selectResolutionContext.getErrorHandler().handleError(logMessageHandler, "SQL parsing update statement for stored procedure or function " + routineName + " found no tables");
    }
  }
}
