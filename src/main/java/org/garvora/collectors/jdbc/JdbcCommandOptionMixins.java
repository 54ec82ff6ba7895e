/*
 * Holds picocli option groups that JDBC collector commands can mix in, one nested class per
 * concern. The concerns are the databases to catalog, schemas, server address, credentials,
 * database identity, driver properties and collection behavior. picocli fills the annotated fields
 * when the command line is parsed, and the getters only read those fields. Until parsing has run,
 * they return the field initializers or null.
 */
package org.garvora.collectors.jdbc;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import picocli.CommandLine;

/**
 * Home for collector command options.
 * <p>
 * This class groups command options for each major category of behavior into a nested class.
 *
 */
public class JdbcCommandOptionMixins {

    public static final class Database {
        /**
         * Repeatable. With no --database the list stays empty rather than null, which per the
         * option text means every database is cataloged.
         */
        @CommandLine.Option(names = {"--database", "-d"},
                description = "Specify the name of the database(s) to catalog, or omit to catalog all databases.")
        private List<String> database = Collections.emptyList();

        public List<String> getDatabase() {
            return database;
        }

        /**
         * Has no initializer, unlike database, so it stays null when the option is absent; per its
         * description it applies only when the database list is empty.
         */
        @CommandLine.Option(names = {"--exclude-database"},
                description = "Specify one or more regular expressions to indicate databases not to be cataloged if --database is omitted (ignored if --database is specified).")
        private Set<String> excludedDatabaseRegexes;

        public Set<String> getExcludedDatabaseRegexes() {
            return excludedDatabaseRegexes;
        }
    }  // end static class Database

    public static final class Schema {

        /**
         * exclusive = true forbids combining --all-schemas with --schema, and multiplicity "1"
         * makes the group mandatory, so exactly one of the two must appear. The initializer gives
         * a non-null group before parsing, and the getters still check for a null group.
         */
        @CommandLine.ArgGroup(exclusive = true, multiplicity = "1")
        private WhichSchemas whichSchemas = new WhichSchemas();

        public List<String> getSchema() {
            // Returns null only when the group is null; otherwise it returns the parsed list,
            // which stays empty when --all-schemas was chosen.
            return whichSchemas == null ? null : whichSchemas.getSchema();
        }

        public boolean isCatalogAllSchemas() {
            return whichSchemas != null && whichSchemas.isCatalogAllSchemas();
        }

        /**
         * Defaults to false; per its description it only matters together with --all-schemas.
         */
        @CommandLine.Option(names = {"--include-information-schema", "-I"}, defaultValue = "false",
                description = "When All Schemas option is specified, include the database's Information Schema in catalog collection (ignored if All Schemas option is not specified).")
        boolean includeInformationSchema;

        public boolean isIncludeInformationSchema() {
            return includeInformationSchema;
        }

        public static final class WhichSchemas {

            @CommandLine.Option(names = {"--all-schemas", "-A"}, required = true,
                    description = "Specify whether to catalog all schemas (exclusive of Schema option). By default, the Information Schema is ignored (adjust via Include Information Schema option).")
            boolean catalogAllSchemas;

            public boolean isCatalogAllSchemas() {
                return catalogAllSchemas;
            }

            @CommandLine.Option(names = {"--schema", "-S"},
                    description = "Specify the name of the database schema to catalog. If not specified, the user's default schema is cataloged. Exclusive of All Schemas option.")
            private List<String> schema = Collections.emptyList();

            public List<String> getSchema() {
                return schema;
            }

        }  // end static class WhichSchemas

    }  // end static class Schema

    public static final class Server {
        /**
         * Required, so parsing fails when no host is given.
         */
        @CommandLine.Option(names = {"--server", "-s"}, required = true,
                description = "Specify the hostname of the database server to connect to.")
        String server;

        public String getServer() {
            return server;
        }

        /**
         * Integer rather than int, so an absent port stays null instead of 0 and callers can tell
         * "not given" from a value.
         */
        @CommandLine.Option(names = {"--port", "-p"},
                description = "Specify the port of the database server to connect to.")
        Integer port;

        public Integer getPort() {
            return port;
        }

    }  // end static class Server

    public static final class Credentials {
        /**
         * Defaults to the empty string, so after parsing getUser does not return null.
         */
        @CommandLine.Option(names = {"--user", "-u"}, defaultValue = "",
                description = "Specify the username to use to make the JDBC connection.")
        String user;

        /**
         * The inline --password wins over the interactive one, and with neither the result is the
         * empty string, never null. Example: -P pw1 together with -i returns pw1.
         */
        public String getPassword() {
            return getInlinePassword() != null ? getInlinePassword() :
                           getInteractivePassword() != null ? getInteractivePassword() : "";
        }

        public String getUser() {
            return user;
        }

        /**
         * interactive = true makes picocli prompt for the value when the option is given, instead
         * of reading it from the argument list.
         */
        @CommandLine.Option(names = {"--interactive-password", "-i"}, interactive = true,
                description = "Specify this option to be prompted to enter the password for the database interactively (use this OR the --password option).")
        String interactivePassword;

        public String getInteractivePassword() {
            return interactivePassword;
        }

        @CommandLine.Option(names = {"--password", "-P"},
                description = "Specify the password for the database.")
        String inlinePassword;

        public String getInlinePassword() {
            return inlinePassword;
        }

    }  // end static class Credentials

    public static final class DatabaseQualifications {
        @CommandLine.Option(names = {"--environment", "-e"},
                description = "If your provided server name is 'localhost', specify a friendly name to the environment in which your database server runs to help differentiate it from other environments.")
        String environment;

        public String getEnvironment() {
            return environment;
        }

        /**
         * Optional and null when absent; per its description it feeds the generated database ID
         * when the connection's database name is not unique enough.
         */
        @CommandLine.Option(names = {"--database-id", "-D"},
                description = "Specify an optional unique identifier for this database. This value will be used to generate the ID for the database. You only need to provide this if the database name used for the connection is not sufficiently unique to completely identify the database.")
        String databaseId;

        public String getDatabaseId() {
            return databaseId;
        }

    }  // end static class DatabaseQualifications

    public static final class JdbcProperties {
        /**
         * Each occurrence supplies one name=value string. The default is an empty array, so
         * getDriverProperties does not return null when the option is absent.
         */
        @CommandLine.Option(names = {"--jdbc-property"},
                description = "JDBC driver properties to pass through to driver connection, as name=value. Use the parameter multiple times for multiple properties. E.g. --jdbc-property property1=value1 --jdbc-property property2=value2.")
        final String[] driverProperties = new String[0];

        public String[] getDriverProperties() {
            return driverProperties;
        }

    }  // end static class JdbcProperties

    public static final class CollectorBehavior {

        /**
         * Flags without defaultValue are false when absent, since primitive boolean fields start
         * false, and become true when the flag is given.
         */
        @CommandLine.Option(names = {"--disable-lineage-collection"},
                description = "Specify whether to skip harvesting of intra-database lineage metadata.")
        boolean disableLineage;

        public boolean isDisableLineage() {
            return disableLineage;
        }

        @CommandLine.Option(names = {"--disable-extended-metadata-collection", "--disable-extended-metadata"},
                description = "Specify whether to skip harvesting of extended metadata for database objects.")
        boolean disableExtendedMetadata;

        public boolean isDisableExtendedMetadata() {
            return disableExtendedMetadata;
        }

        @CommandLine.Option(names = {"--enable-column-statistics"},
                description = "Specify whether to harvest column statistics. Enabling this may greatly increase collector run time.",
                defaultValue = "false")
        boolean enableColumnStatistics;

        public boolean isEnableColumnStatistics() {
            return enableColumnStatistics;
        }

        @CommandLine.Option(names = {"--sample-string-values"},
                description = "Specify whether to enable sampling and storage of sample values for string-valued columns.",
                defaultValue = "false")
        boolean sampleStringValues;

        public boolean isSampleStringValues() {
            return sampleStringValues;
        }

        /**
         * Defaults to 100000 rows; as a primitive int it always holds a number.
         */
        @CommandLine.Option(names = {"--target-sample-size"},
                description = "Specify the number of rows to sample from tables.",
                defaultValue = "100000")
        int targetSampleSize;

        public int getTargetSampleSize() {
            return targetSampleSize;
        }
    }  // end static class CollectorBehavior

}  // end class JdbcCommandOptionMixins
