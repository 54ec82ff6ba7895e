/*
 * Turns the --datasource-mapping-file option into a list of DatasourceMappingValue entries,
 * accepting either a path to a YAML file or the YAML text itself. getDatasources parses on each
 * call and returns the entries with environment variables replaced, or an empty list when the
 * option was not given. Parse failures and missing files are logged as configuration messages and
 * then rethrown as RuntimeException.
 */
package org.garvora.collectors.powerbi;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;

import org.garvora.KosCollectorLogMessageHandler;
import org.garvora.KosCollectorsTerms;
import org.garvora.collectors.powerbi.datasource_file.DatasourceMappingValue;
import org.garvora.collectors.powerbi.datasource_file.DatasourceNameMappingConfigFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

/**
 * Kos-collector mix-in defining a configuration parameter to be used by a PowerBI collector for specifying the datasource mapping file to use.
 * Provides a standardized method for including and defining this parameter within PowerBI collector commands.
 */
public class DatasourceConfigFileOptionMixin {

    private final static Logger log = LoggerFactory.getLogger(DatasourceConfigFileOptionMixin.class);
    @CommandLine.Option(
        names = {"--datasource-mapping-file"},
        description = "A YAML file containing a list of datasource names or host/server values as they are specified in Power BI datasource keys (excluding the port), and the corresponding host and database type.\nIf SQL queries are used when defining the sources in Power BI, then also include credentials for the data source. See documentation for more information.\nFor example:\n  datasources:\n    - name: \"SQL Server Dsn\"\n      host: my-datasource-host\n      databaseType: sqlserver\n      defaultDatabaseName: dbName # Optional, only required if the database is specified in the ODBC configuration.\n\n    - datasourceKey: snowflake-alias@snowflakecomputing.com\n      host: my-datasource-host\n      databaseUsername: username # Optional, only required if SQL queries are used.\n      databasePassword: password # Optional, only required if SQL queries are used, and if a private key is not used for authentication.\n      snowflakePrivateKeyFile: privateKeyFile # Optional, only required if SQL queries are used, and if a private key is used for authentication.\n      snowflakePrivateKeyFilePassword: privateKeyFilePassword # Optional, only required if SQL queries are used, and if a private key is used for authentication.\n      snowflakeRole: role # Optional, only required if SQL queries are used.\n      snowflakeWarehouse: warehouse # Optional, use to override warehouses used in Power BI expressions.\n      snowflakeApplication: application # Optional, only required if SQL queries are used and if an application connection parameter is a required.\n"
    )
    @VisibleForTesting
    private File datasourceFile;

    /**
     * The source is read and parsed again on every call with no caching, so a file edited between
     * calls is seen by the next call.
     */
    public List<DatasourceMappingValue> getDatasources(){
        // Collections.emptyList() is immutable, so callers must not add to the list returned when
        // the option is absent.
        List<DatasourceMappingValue> datasourceValues = Collections.emptyList();
        if (datasourceFile != null) {
            // The option value is read as inline YAML only when no file exists at that path and
            // its text begins with "datasources:". An existing file with such a name is still read
            // as a file.
            if(!datasourceFile.exists() && datasourceFile.getPath().startsWith("datasources:")){
                // In this branch the File's path string is the YAML document to parse.
                DatasourceNameMappingConfigFile datasourcesContent = DatasourceNameMappingConfigFile.fromYamlString(datasourceFile.getPath());
                // A null parse result and a null datasource list are handled alike, with one
                // warning and the same exception.
                if(datasourcesContent == null || datasourcesContent.getDatasourcesWithEnvironmentVariablesReplaced() == null) {
                    log.warn(new KosCollectorLogMessageHandler(null).handleWarningMessage(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration, "The specified data source mapping file content could not be parsed.", "Verify the file path and content of the data source mapping file and try again."));
                    throw new RuntimeException("The specified data source mapping file content could not be parsed.");
                }
                datasourceValues = datasourcesContent.getDatasourcesWithEnvironmentVariablesReplaced();
            } else {
                try {
                    // A nonexistent path whose text does not begin with "datasources:" also ends
                    // up in this branch, so a mistyped file name surfaces as file-not-found.
                    datasourceValues = DatasourceNameMappingConfigFile.fromYamlFile(datasourceFile).getDatasourcesWithEnvironmentVariablesReplaced();
                } catch (FileNotFoundException e) {
                    log.warn(new KosCollectorLogMessageHandler(null).handleErrorMessage(KosCollectorsTerms.CollectorExecutionMessageTypeEnum.Configuration, "The specified data source mapping file could not be found.", "Verify the file path of the data source mapping file and try again.", e), e);
                    // Wrapping the exception keeps getDatasources free of checked exceptions and
                    // keeps the original exception as the cause.
                    throw new RuntimeException(e);
                }
            }
        }
        return datasourceValues;
    }

    public File getDatasourceFile(){
        return datasourceFile;
    }

    /**
     * This lets the mapping source be set without command-line parsing; getDatasources uses
     * whatever value is present when it is called.
     */
    public void setDatasourceFile(File datasourceFile){
        this.datasourceFile = datasourceFile;
    }
}
