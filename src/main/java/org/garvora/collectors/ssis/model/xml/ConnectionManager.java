/*
 * Binds an SSIS DTS connection manager element from package XML through Jackson and derives
 * connection details from it. The nested ObjectData and ConnectionManagerDetails hold the raw
 * connection string, the retry settings and the flat-file columns, and the accessors return null
 * or an empty list when either element is absent. The connection string is parsed into key/value
 * pairs, which supply the Excel data source and the provider used to classify the database type. A
 * static helper splits pipe-separated file locations into server, path, file name and directory
 * names.
 */
package org.garvora.collectors.ssis.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.ToString;
import org.apache.jena.rdf.model.Resource;
import org.garvora.KosTerms;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class ConnectionManager extends SsisExecutableResource {

    private static final Logger log = LoggerFactory.getLogger(ConnectionManager.class);

    @JacksonXmlProperty(localName = "ObjectData", namespace = "www.microsoft.com/SqlServer/Dts")
    private ObjectData objectData;

    @JacksonXmlProperty(localName = "PropertyExpression", namespace = "www.microsoft.com/SqlServer/Dts")
    private PropertyExpression propertyExpression;

    public String getConnectionString() {
        // Returns null when the XML has no ObjectData or no nested connection manager element, so
        // callers must handle a missing string.
        return !isConnectionManagerDetailsNull() ? objectData.getConnectionManagerDetails().getConnectionString() : null;
    }

    public Integer getConnectRetryCount() {
        // The retry count is held as text and parsed on each call, so non-numeric text makes
        // Integer.parseInt throw NumberFormatException.
        return (!isConnectionManagerDetailsNull()) &&
                (objectData.getConnectionManagerDetails().getConnectRetryCount() != null) ?
                Integer.parseInt(objectData.getConnectionManagerDetails().getConnectRetryCount()) : null;
    }

    public Integer getConnectRetryInterval() {
        return (!isConnectionManagerDetailsNull()) &&
                (objectData.getConnectionManagerDetails().getConnectRetryInterval() != null) ?
                Integer.parseInt(objectData.getConnectionManagerDetails().getConnectRetryInterval()) : null;
    }

    /**
     * Shared guard for every accessor that reaches into the nested details element.
     */
    private boolean isConnectionManagerDetailsNull() {
        return (objectData == null) || (objectData.getConnectionManagerDetails() == null);
    }

    public boolean isFlatFileConnection() {
        // Matched case-insensitively, so "FlatFile" counts; a null creation name matches nothing,
        // because equalsIgnoreCase(null) is false.
        List<String> fileTypes = List.of("FLATFILE", "MULTIFLATFILE", "MULTIFILE", "FILE");
        return fileTypes.stream().anyMatch(fileType -> {
            return fileType.equalsIgnoreCase(getCreationName());
        });
    }

    public boolean isExcelConnection() {
        return "EXCEL".equalsIgnoreCase(getCreationName());
    }

    /**
     * Returns either connection string or 'Data Source' property value for
     * an Excel-based connection strings
     *
     * @return  Connection string or 'Data Source' property value for Excel-based connections
     */
    public String getConnectionStringForFiles() {
        String connectString = getConnectionString();
        // Only Excel connections are reduced to their data source; other connection strings are
        // returned unchanged. For example, "Provider=X;Data Source=C:\data\book.xlsx;" becomes
        // "C:\data\book.xlsx".
        if ((connectString != null) && isExcelConnection()) {
            ConnectionProperties connectionProperties = extractConnectionProperties();
            connectString = connectionProperties.dataSource;
        }
        return connectString;
    }

    public ConnectionProperties extractConnectionProperties() {
        Map<String, String> connStringParts = new HashMap<>();

        // Parses 'key=value;' pairs of a DB connection string into Map
        Pattern pattern = Pattern.compile("([\\w\\s]+)=([^\\;]+);");
        // The connection string must be non-null here, and both internal callers check this first.
        // A pair is only captured when a semicolon ends it, so in "Data Source=srv;Initial
        // Catalog=db" the catalog is dropped. A repeated key keeps its last value.
        Matcher matcher = pattern.matcher(getConnectionString());
        while (matcher.find()) {
            String key = matcher.group(1).trim();
            String value = matcher.group(2).trim();
            connStringParts.put(key, value);
        }

        // Keys are looked up case-sensitively after trimming, so "data source" would not fill
        // dataSource; any key not found leaves its field null.
        return ConnectionProperties.builder()
                .provider(connStringParts.get("Provider"))
                .dataSource(connStringParts.get("Data Source"))
                .initialCatalog(connStringParts.get("Initial Catalog"))
                .integratedSecurity(connStringParts.get("Integrated Security"))
                .userId(connStringParts.get("User ID"))
                .build();
    }

    /**
     * A null or blank string yields an empty list; otherwise each pipe-separated segment produces
     * exactly one entry, in order.
     */
    public static List<FileConnectionProperties> getFileDetails(String connectionString) {
        List<FileConnectionProperties> fileConnectionPropertiesList = new ArrayList<>();
        String localRegex = "(^[a-zA-Z]:)\\\\.*$";
        String networkFileRegex = "^\\\\\\\\.*$";

        List<String> connectionList = new ArrayList<>();
        if ((connectionString != null) && (!connectionString.trim().isEmpty())) {
            if (connectionString.contains("|")) {
                // String.split drops trailing empty segments, but an empty segment between two
                // pipes still produces an entry with empty fields.
                String [] connections = connectionString.split("\\|");
                connectionList.addAll(Arrays.stream(connections).toList());
            } else {
                connectionList.add(connectionString);
            }

            connectionList.forEach((connStr) -> {
                String parentDirectory = "";
                String server = "";
                String filePath = "";
                String fileName = "";
                List<String> directoryNames = new ArrayList<>();

                if (Pattern.matches(localRegex, connStr)) {
                    server = "localhost";
                    Pattern pattern = Pattern.compile(localRegex);
                    Matcher matcher = pattern.matcher(connStr);
                    if (matcher.find()) {
                        // The parent directory runs from after the drive letter to the last
                        // backslash: "C:\data\in\f.csv" gives substring(2, 10), which is
                        // "\data\in".
                        parentDirectory = connStr.substring(matcher.group(1).length(), connStr.lastIndexOf("\\"));
                    }
                } else if (Pattern.matches(networkFileRegex, connStr)) {
                    // For "\\srv\share\f.csv" the server is the text between the leading pair and
                    // the next backslash, "srv", and the parent directory is substring(5, 11),
                    // which is "\share".
                    server = connStr.substring(2, connStr.indexOf("\\", 2));
                    parentDirectory = connStr.substring(("\\" + server).length() + 1, connStr.lastIndexOf("\\"));
                }
                // With no backslash, the whole segment becomes the file name, and segments that
                // match neither pattern keep server and parent directory empty.
                fileName = connStr.substring(connStr.lastIndexOf("\\") + 1);
                if (!fileName.isEmpty()) {
                    // The path stops before the separator that precedes the file name:
                    // "C:\data\in\f.csv" gives "C:\data\in". A bare "f.csv" gives index -1, which
                    // Math.max clamps to an empty path.
                    filePath = connStr.substring(0, Math.max(0, connStr.lastIndexOf(fileName) - 1));
                }

                // Separators are converted to the host's own, so that Paths.get below splits the
                // parent directory into its parts on both Windows and other systems.
                if (System.getProperty("os.name").startsWith("Windows")) {
                    parentDirectory = parentDirectory.replace('/', File.separatorChar);
                } else {
                    parentDirectory = parentDirectory.replace('\\', File.separatorChar);
                }

                if ( (parentDirectory != null) && (!parentDirectory.isEmpty()) ) {
                    Path path = Paths.get(parentDirectory);
                    // Iterating a Path yields its name elements without the root, so "/data/in"
                    // gives ["data", "in"].
                    path.forEach((p) -> directoryNames.add(p.getFileName().toString()));
                }

                fileConnectionPropertiesList.add(FileConnectionProperties.builder()
                        .server(server)
                        .filePath(filePath)
                        .fileName(fileName)
                        .location(connStr)
                        .directoryNames(directoryNames.toArray(new String[0]))
                        .build());
            });
        }
        return fileConnectionPropertiesList;
    }

    public List<FlatFileColumn> getFlatFileColumns() {
        return !isConnectionManagerDetailsNull() ?
                objectData.getConnectionManagerDetails().getFlatFileColumns() : new ArrayList<>();
    }

    /**
     * Branches are tested in order and the first substring match wins, so the checks are
     * order-sensitive; "msoledbsql" resolves to SQL Server before the broad "ora" test is reached.
     * An unknown or missing provider returns null.
     */
    public Resource getDbResource() {
        Resource dbResource = null;
        String provider = getConnectionProvider();
        if (provider != null) {
            provider = provider.toLowerCase();
            if (provider.contains("sqloledb") ||
                    provider.contains("sqlncli") ||
                    provider.contains("msoledbsql")) {
                dbResource = KosTerms.DB_TYPE_SQLSERVER;
            } else if (provider.contains("oracle") ||
                    provider.contains("ora")) {
                dbResource = KosTerms.DB_TYPE_ORACLE;
            } else if (provider.contains("db2")) {
                dbResource = KosTerms.DB_TYPE_DB2;
            } else if (provider.contains("pgnp") ||
                    provider.contains("pgsql") ||
                    provider.contains("postgresql")) {
                dbResource = KosTerms.DB_TYPE_POSTGRESQL;
            } else if (provider.contains("myoledb") ||
                    provider.contains("mysql")) {
                dbResource = KosTerms.DB_TYPE_MYSQL;
            } else if (provider.contains("tdoledb") ||
                    provider.contains("teradata")) {
                dbResource = KosTerms.DB_TYPE_TERADATA;
            }
        }
        return dbResource;
    }

    private String getConnectionProvider() {
        String provider = null;
        if ((!isConnectionManagerDetailsNull()) &&
                (getConnectionString() != null) &&
                (getCreationName().equals("OLEDB"))) {
            provider = extractConnectionProperties().provider;
        }
        return provider;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ObjectData {
        /**
         * Wraps the inner DTS:ConnectionManager element that sits inside DTS:ObjectData.
         */
        @JacksonXmlProperty(localName = "ConnectionManager", namespace = "www.microsoft.com/SqlServer/Dts")
        private ConnectionManagerDetails connectionManagerDetails;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PropertyExpression {
        // Example
        //  <DTS:PropertyExpression DTS:Name="ConnectionString">@[User::ejbca_config_db_ConnectSrv]</DTS:PropertyExpression>
        @JacksonXmlProperty(localName = "Name", namespace = "www.microsoft.com/SqlServer/Dts")
        private String name;

        /**
         * Binds the element's text content, such as the variable expression in the example above,
         * while Name comes from the attribute.
         */
        @JacksonXmlText
        private String value;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FlatFileColumn extends SsisExecutableResource implements SsisGenericColumn {

        @Override
        public Integer getMaximumLength() {
            // MaximumWidth arrives as text; it is parsed on each call and is null when the
            // attribute is absent.
            return maximumWidth != null ? Integer.parseInt(maximumWidth) : null;
        }

        @Override
        public String getCanonicalDatatype() {
            return ColumnDatatype.getCanonicalDatatype(dataType);
        }

        @Override
        public String getName() {
            // The column name is the inherited ObjectName attribute, for example "Column 2".
            return getObjectName();
        }

        @JacksonXmlProperty(localName = "DataType", namespace = "www.microsoft.com/SqlServer/Dts")
        private String dataType;

        @JacksonXmlProperty(localName = "MaximumWidth", namespace = "www.microsoft.com/SqlServer/Dts")
        private String maximumWidth;

        // Example:
        // <DTS:FlatFileColumn
        //      DTS:ObjectName="Column 2"
        //      DTS:DTSID="{FCFC8AAB-A0C6-4B6F-A91F-61779EEFEB98}"
        //      DTS:CreationName=""
        //      DTS:DataType="129"
        //      DTS:TextQualified="True"
        //      DTS:ObjectVersion="1">
        @JacksonXmlProperty(localName = "ColumnDelimiter", namespace = "www.microsoft.com/SqlServer/Dts")
        private String columnDelimiter;

        @JacksonXmlProperty(localName = "TextQualified", namespace = "www.microsoft.com/SqlServer/Dts")
        private String textQualified;

        @JacksonXmlProperty(localName = "ColumnType", namespace = "www.microsoft.com/SqlServer/Dts")
        private String columnType;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ConnectionManagerDetails {
        // <DTS:ConnectRetryCount DTS:DataType="3">0</DTS:ConnectRetryCount>
        @JacksonXmlProperty(localName = "ConnectRetryCount", namespace = "www.microsoft.com/SqlServer/Dts")
        private String connectRetryCount;

        // <DTS:ConnectRetryInterval DTS:DataType="3">0</DTS:ConnectRetryInterval>
        @JacksonXmlProperty(localName = "ConnectRetryInterval", namespace = "www.microsoft.com/SqlServer/Dts")
        private String connectRetryInterval;

        @JacksonXmlProperty(localName = "ConnectionString", namespace = "www.microsoft.com/SqlServer/Dts")
        private String connectionString;

        /**
         * A field for FLATFILE connections only
         */
        @JacksonXmlProperty(localName = "FlatFileColumns", namespace = "www.microsoft.com/SqlServer/Dts")
        private List<FlatFileColumn> flatFileColumns = new ArrayList<>();
    }

    /**
     * Filled by the connection-string parser; a field stays null when its key was not present.
     */
    @Builder
    @Getter
    @ToString
    public static class ConnectionProperties {
        private String provider;
        private String dataSource;
        private String initialCatalog;
        private String integratedSecurity;
        private String userId;
    }

    /**
     * One instance per pipe-separated segment of a file connection string; location keeps the raw
     * segment, and unmatched parts are empty strings rather than null.
     */
    @Builder
    @Getter
    @ToString
    public static class FileConnectionProperties {
        private String server;
        private String filePath;
        private String fileName;
        private String location;
        private String[] directoryNames = new String[0];
    }
}
