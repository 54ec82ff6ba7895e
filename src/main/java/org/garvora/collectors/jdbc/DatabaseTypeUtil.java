/*
 * Maps lower-case database type names to their KOS type resource and reads default ports from the
 * KOS schema model. getDatabaseTypeDefaultPort chains the two: it looks up the name first, then
 * reads the schema's kos:defaultPort for that resource.
 */
package org.garvora.collectors.jdbc;

import java.util.Map;

import lombok.Value;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.garvora.AbstractBaseKosCollector;
import org.garvora.KosTerms;

/**
 * Database types by lower-case name, and their default ports from the KOS schema.
 */
public final class DatabaseTypeUtil {

    /**
     * Keys are lower-case and the lookup is exact, so MySQL or Oracle find nothing and callers
     * must lower-case the name first. The map is unmodifiable.
     */
    private static final Map<String, DatabaseTypeInfo> DATABASE_TYPES = Map.ofEntries(
            Map.entry("sqlserver", new DatabaseTypeInfo(KosTerms.DB_TYPE_SQLSERVER)),
            Map.entry("azuresynapse", new DatabaseTypeInfo(KosTerms.DB_TYPE_AZURESYNAPSE)),
            Map.entry("postgresql", new DatabaseTypeInfo(KosTerms.DB_TYPE_POSTGRESQL)),
            Map.entry("redshift", new DatabaseTypeInfo(KosTerms.DB_TYPE_REDSHIFT)),
            Map.entry("denodo", new DatabaseTypeInfo(KosTerms.DB_TYPE_DENODO)),
            Map.entry("derby", new DatabaseTypeInfo(KosTerms.DB_TYPE_DERBY)),
            Map.entry("db2", new DatabaseTypeInfo(KosTerms.DB_TYPE_DB2)),
            Map.entry("snowflake", new DatabaseTypeInfo(KosTerms.DB_TYPE_SNOWFLAKE)),
            Map.entry("databricks", new DatabaseTypeInfo(KosTerms.DB_TYPE_DATABRICKS)),
            Map.entry("mysql", new DatabaseTypeInfo(KosTerms.DB_TYPE_MYSQL)),
            Map.entry("netezza", new DatabaseTypeInfo(KosTerms.DB_TYPE_NETEZZA)),
            Map.entry("oracle", new DatabaseTypeInfo(KosTerms.DB_TYPE_ORACLE)),
            Map.entry("teradata", new DatabaseTypeInfo(KosTerms.DB_TYPE_TERADATA))
    );

    /**
     * Returns the type's kos:defaultPort, or null when the schema gives none.
     */
    public static Integer getDefaultPort(Model kosSchema, Resource databaseType) {
        Statement port = kosSchema.getProperty(databaseType, KosTerms.defaultPort);
        // A missing statement gives null rather than a default, so callers must handle a type
        // without a port.
        return port == null ? null : port.getInt();
    }

    /**
     * Returns null for an unknown type name.
     */
    public static DatabaseTypeInfo getDatabaseTypeInfo(String typeName) {
        return DATABASE_TYPES.get(typeName);
    }

    /**
     * Returns 0 for an unknown type name, which callers treat as no port.
     */
    public static Integer getDatabaseTypeDefaultPort(String typeName) {
        DatabaseTypeInfo info = getDatabaseTypeInfo(typeName);
        // The two empty results differ: an unknown name gives 0, while a known type whose schema
        // entry lacks kos:defaultPort gives null. For example, mysql returns the schema's port for
        // DB_TYPE_MYSQL.
        return info == null ? Integer.valueOf(0) : getDefaultPort(AbstractBaseKosCollector.getKosSchemaModel(), info.getDatabaseTypeResource());
    }

    @Value
    public static class DatabaseTypeInfo {
        Resource databaseTypeResource;
    }
}
