/*
 * Collects what DataSourceVisitor learns from one table expression and answers lineage questions
 * from it. The visitor fills the fields and maps while it walks the tree. The derived methods
 * build a source key, check completeness, and trace column names back through renames and added
 * columns.
 */
package org.garvora.collectors.powerbi.parsing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * What a table's M expression says about its source: the source function and location, the native
 * SQL, a dataflow entity or another query, and how columns were renamed, added or merged.
 */
@Getter
@Setter
@ToString
public class DataSourceExpressionInfo {
    private String sourceTypeMethod;
    private String server;
    private Integer port;
    private String databaseName;
    /**
     * True when the database was an argument of the source function, so it is part of the key.
     */
    private boolean databaseInSourceCall;
    private String schemaName;
    private String tableName;
    private String warehouseName;
    /**
     * File path, URL or ODBC connection string of the source.
     */
    private String sourcePath;
    private String dsn;
    private String sqlExpression;
    private String workspaceId;
    private String dataflowId;
    private String queryName;
    private String otherSourceToken;
    private boolean newTableFromJoin;
    /**
     * Let steps whose value is a literal, by step name; a literal null is stored as a null value.
     */
    private final Map<String, String> parameters = new HashMap<>();
    /**
     * New column name to the name it had before the rename.
     */
    private final Map<String, String> renamedColumns = new HashMap<>();
    private final Map<String, ColumnTransform> columnTransforms = new HashMap<>();
    /**
     * Keeps the order in which operations were first met and lists each one once.
     */
    private final Collection<String> unsupportedOperations = new LinkedHashSet<>();
    /**
     * DataSourceVisitor adds at most the first syntax error here.
     */
    private final List<String> parserWarnings = new ArrayList<>();

    /**
     * The source function's namespace, e.g. "Sql" for Sql.Database, or a type set from the mapping
     * file as given.
     */
    public String getDataSourceType() {
        // PowerBI.Dataflows gives PowerBI; a value with no dot is returned whole, and null stays
        // null.
        return sourceTypeMethod == null ? null
                : sourceTypeMethod.contains(".") ? sourceTypeMethod.substring(0, sourceTypeMethod.indexOf('.')) : sourceTypeMethod;
    }

    /**
     * Built like Datasource.getDataSourceIdentifyingInfo: "workspaceId/dataflowId" for dataflows,
     * the path, URL or connection string, or "server;database" (the server alone when the source
     * function names no database). It follows the fields, so parameter values set later count.
     */
    public String getDataSourceKey() {
        // Checked first, so a dataflow source ignores any path or server.
        if (dataflowId != null) {
            return workspaceId + "/" + dataflowId;
        }
        if (sourcePath != null) {
            return sourcePath;
        }
        if (server != null) {
            // Example: Sql.Database("srv", "db") gives srv;db, while a database found only in a
            // navigation step leaves databaseInSourceCall false and gives srv.
            return databaseInSourceCall && databaseName != null ? server + ";" + databaseName : server;
        }
        // Null when no dataflow, path or server was found.
        return null;
    }

    public boolean isSchemalessDatabase() {
        return "MySql".equalsIgnoreCase(getDataSourceType());
    }

    public boolean isCompleteDatabaseSource() {
        // The schema is not required, so a schemaless source can still be complete.
        return server != null && databaseName != null && tableName != null;
    }

    public boolean isCompleteDataflowSource() {
        return workspaceId != null && dataflowId != null && queryName != null;
    }

    public boolean unsupportedOperationsDetected() {
        return !unsupportedOperations.isEmpty();
    }

    /**
     * Follows renames back to the first name, e.g. A renamed to B then C gives A for C.
     */
    public String getOriginalColumnName(String columnName) {
        String name = columnName;
        // Runs at most renamedColumns.size() times, so a rename cycle such as B from A and A from
        // B ends instead of looping.
        for (int i = 0; i < renamedColumns.size() && renamedColumns.containsKey(name); i++) {
            name = renamedColumns.get(name);
        }
        return name;
    }

    public ColumnTransform findColumn(String columnName) {
        ColumnTransform column = columnTransforms.get(columnName);
        // Tries the name as given, then its name before any rename, so a custom column X later
        // renamed to Y is found for Y.
        return column != null ? column : columnTransforms.get(getOriginalColumnName(columnName));
    }

    public boolean columnWasAdded(String columnName) {
        return findColumn(columnName) != null;
    }
}
