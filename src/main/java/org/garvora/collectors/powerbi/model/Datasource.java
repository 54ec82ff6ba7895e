/*
 * Holds one Power BI data source as read from the API, with its type, gateway and connection
 * details, and derives from them the values the catalog needs. These are the identifying string,
 * whether the type counts as a database, file or ODBC source, and the DSN of an ODBC connection
 * string.
 */
package org.garvora.collectors.powerbi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.jena.rdf.model.Resource;
import org.garvora.KosTerms;

/**
 * A Power BI data source with its connection details. The identifying info is built the same way
 * as DataSourceExpressionInfo's data source key, so a table expression finds its data source by it.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Datasource {

    /**
     * Power BI data source types, matched ignoring case, that are cataloged as databases.
     */
    public static final Map<String, Resource> currentSupportedDbSources = Map.of(
            "Sql", KosTerms.DB_TYPE_SQLSERVER,
            "Oracle", KosTerms.DB_TYPE_ORACLE,
            "PostgreSql", KosTerms.DB_TYPE_POSTGRESQL,
            "Snowflake", KosTerms.DB_TYPE_SNOWFLAKE,
            "AmazonRedshift", KosTerms.DB_TYPE_REDSHIFT,
            "MySql", KosTerms.DB_TYPE_MYSQL,
            "Denodo", KosTerms.DB_TYPE_DENODO,
            "Databricks", KosTerms.DB_TYPE_DATABRICKS,
            "Teradata", KosTerms.DB_TYPE_TERADATA,
            "DB2", KosTerms.DB_TYPE_DB2);

    /**
     * Case-insensitive. dsn= must start the string or follow a semicolon, with optional spaces
     * between, and the value runs to the next semicolon, so a key such as mydsn= is not matched.
     */
    private static final Pattern DSN_PATTERN = Pattern.compile("(?i)(?:^|;)\\s*dsn=([^;]+)");

    private String datasourceId;
    private String name;
    private String datasourceType;
    private String gatewayId;
    private Map<String, String> connectionDetails;

    /**
     * The file path for files, the connection string for ODBC, "server;database" (or the server
     * alone) for servers, else the URL or path; null without connection details.
     */
    public String getDataSourceIdentifyingInfo() {
        if (connectionDetails == null) {
            return null;
        }
        // File and ODBC types are tested before the server branch, so their path or connection
        // string wins even when a server entry is present.
        if (isFileSourceType()) {
            return connectionDetails.get("path");
        }
        if (isOdbcType()) {
            return connectionDetails.get("connectionString");
        }
        String server = connectionDetails.get("server");
        if (server != null) {
            String database = connectionDetails.get("database");
            // For example, server srv with database db gives srv;db, while srv with no database
            // gives srv alone.
            return database == null ? server : server + ";" + database;
        }
        // Without a server, the url entry is used, falling back to path when there is no url key.
        return connectionDetails.getOrDefault("url", connectionDetails.get("path"));
    }

    public boolean isDatabaseType() {
        // Compares against the map keys ignoring case, so sql and SQL both count as database
        // types; a null type never does.
        return datasourceType != null && currentSupportedDbSources.keySet().stream().anyMatch(datasourceType::equalsIgnoreCase);
    }

    public boolean isFileSourceType() {
        return "File".equalsIgnoreCase(datasourceType);
    }

    public boolean isOdbcType() {
        return "Odbc".equalsIgnoreCase(datasourceType);
    }

    /**
     * The DSN named in the ODBC connection string, e.g. "dsn=Sales" gives "Sales".
     */
    public String getDsnValue() {
        String connectionString = connectionDetails == null ? null : connectionDetails.get("connectionString");
        if (connectionString == null) {
            return null;
        }
        Matcher matcher = DSN_PATTERN.matcher(connectionString);
        // The first match is used and its surrounding spaces are trimmed; for example, Driver=X;
        // DSN=Sales ;uid=u gives Sales.
        return matcher.find() ? matcher.group(1).trim() : null;
    }
}
