/*
 * Holds the IRIs of the core namespace as Jena constants, so code names classes, predicates and
 * individuals without building strings. Classes serve as rdf:type objects, as emit does with a
 * view's type term and addToCatalog does with CatalogRecord. Properties are the predicates given
 * to setReference and setLiteral, and individuals are link objects, passed as Resources or wrapped
 * by KosTermEnum constants. Creating these constants adds no triples to any model, so the class
 * holds no state of its own.
 */
package org.garvora;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * Vocabulary constants for the KOS core namespace. Every term is NS followed by its local name,
 * and each individual's local name equals its constant name.
 */
public class KosTerms {

    public static final String NS = "https://open-kos.org/schema/";

    /**
     * Pairs each prefix with its namespace. Guava's ImmutableMap keeps insertion order and rejects
     * null keys and values. Its build throws on a prefix given twice, which inside this static
     * initializer makes the whole class fail to load. The kos entry reuses NS, so the prefix and
     * the term IRIs cannot drift apart; kos:Catalog expands to NS + "Catalog".
     */
    public static final Map<String, String> CANONICAL_NS_MAP = ImmutableMap.<String, String>builder()
        .put("kos-codegen", "https://open-kos.org/codegen/")
        .put("owl", "http://www.w3.org/2002/07/owl#")
        .put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
        .put("xml", "http://www.w3.org/XML/1998/namespace")
        .put("xsd", "http://www.w3.org/2001/XMLSchema#")
        .put("rdfs", "http://www.w3.org/2000/01/rdf-schema#")
        .put("prov", "http://www.w3.org/ns/prov#")
        .put("kos", NS)
        .build();

    // classes
    public static final Resource Agent = ResourceFactory.createResource(NS + "Agent");
    /**
     * ResourceFactory resources belong to no model. Jena compares resources by IRI, so this
     * constant equals a resource with the same IRI created in any model, and a triple added with a
     * model's own resource still matches a lookup by the constant.
     */
    public static final Resource CaseInsensitiveDatabaseType = ResourceFactory.createResource(NS + "CaseInsensitiveDatabaseType");
    public static final Resource Catalog = ResourceFactory.createResource(NS + "Catalog");
    /**
     * The type that addToCatalog gives each record it creates; the record's IRI is the cataloged
     * resource's IRI followed by /catalog-record.
     */
    public static final Resource CatalogRecord = ResourceFactory.createResource(NS + "CatalogRecord");
    public static final Resource Column = ResourceFactory.createResource(NS + "Column");
    public static final Resource ColumnList = ResourceFactory.createResource(NS + "ColumnList");
    public static final Resource ColumnListEntry = ResourceFactory.createResource(NS + "ColumnListEntry");
    /**
     * Class local names start upper-case and property names lower-case, and IRIs compare
     * case-sensitively, so Column and column-prefixed properties such as columnIndex never collide
     * even though they share a stem.
     */
    public static final Resource Database = ResourceFactory.createResource(NS + "Database");
    public static final Resource DatabaseColumn = ResourceFactory.createResource(NS + "DatabaseColumn");
    public static final Resource DatabaseConnectionInfo = ResourceFactory.createResource(NS + "DatabaseConnectionInfo");
    public static final Resource DatabaseFunction = ResourceFactory.createResource(NS + "DatabaseFunction");
    public static final Resource DatabaseMaterializedView = ResourceFactory.createResource(NS + "DatabaseMaterializedView");
    public static final Resource DatabaseSchema = ResourceFactory.createResource(NS + "DatabaseSchema");
    public static final Resource DatabaseStoredProcedure = ResourceFactory.createResource(NS + "DatabaseStoredProcedure");
    public static final Resource DatabaseSynonym = ResourceFactory.createResource(NS + "DatabaseSynonym");
    /**
     * DatabaseTable and Table are two distinct IRIs; these constants express no relation between
     * any classes, so typing a resource with one gives it nothing of the other.
     */
    public static final Resource DatabaseTable = ResourceFactory.createResource(NS + "DatabaseTable");
    public static final Resource DatabaseView = ResourceFactory.createResource(NS + "DatabaseView");
    public static final Resource ExpressionColumn = ResourceFactory.createResource(NS + "ExpressionColumn");
    public static final Resource FileContainer = ResourceFactory.createResource(NS + "FileContainer");
    public static final Resource ForeignKey = ResourceFactory.createResource(NS + "ForeignKey");
    public static final Resource Image = ResourceFactory.createResource(NS + "Image");
    public static final Resource KeyValuePair = ResourceFactory.createResource(NS + "KeyValuePair");
    public static final Resource PrimaryKey = ResourceFactory.createResource(NS + "PrimaryKey");
    public static final Resource ResourceCurationStatus = ResourceFactory.createResource(NS + "ResourceCurationStatus");
    public static final Resource Table = ResourceFactory.createResource(NS + "Table");
    public static final Resource TabularDataSource = ResourceFactory.createResource(NS + "TabularDataSource");
    public static final Resource TabularFile = ResourceFactory.createResource(NS + "TabularFile");
    /**
     * Fields initialize in textual order, but none reads another field except the inlined NS, so
     * reordering these lines changes no value.
     */
    public static final Resource ValueTally = ResourceFactory.createResource(NS + "ValueTally");

    // properties
    public static final Property calculatesValueFrom = ResourceFactory.createProperty(NS + "calculatesValueFrom");
    /**
     * Links a catalog record to the resource it describes; addToCatalog writes it once per record,
     * pointing the opposite way from hasCatalogRecord.
     */
    public static final Property catalogsResource = ResourceFactory.createProperty(NS + "catalogsResource");
    /**
     * No property fixes its value kind here. The caller decides between setReference, which adds a
     * resource, and setLiteral, which adds a typed literal. checkDatatype can enforce either
     * choice from the type IRI it is given: an XSD IRI for literals, anything else for resources.
     */
    public static final Property columnAverageLength = ResourceFactory.createProperty(NS + "columnAverageLength");
    public static final Property columnAverageValue = ResourceFactory.createProperty(NS + "columnAverageValue");
    public static final Property columnCardinality = ResourceFactory.createProperty(NS + "columnCardinality");
    public static final Property columnDefaultValue = ResourceFactory.createProperty(NS + "columnDefaultValue");
    public static final Property columnIndex = ResourceFactory.createProperty(NS + "columnIndex");
    public static final Property columnIsNullable = ResourceFactory.createProperty(NS + "columnIsNullable");
    public static final Property columnMaximumDecimalValue = ResourceFactory.createProperty(NS + "columnMaximumDecimalValue");
    public static final Property columnMaximumIntegerValue = ResourceFactory.createProperty(NS + "columnMaximumIntegerValue");
    public static final Property columnMaximumLength = ResourceFactory.createProperty(NS + "columnMaximumLength");
    public static final Property columnMaximumStringValue = ResourceFactory.createProperty(NS + "columnMaximumStringValue");
    public static final Property columnMinimumDecimalValue = ResourceFactory.createProperty(NS + "columnMinimumDecimalValue");
    public static final Property columnMinimumIntegerValue = ResourceFactory.createProperty(NS + "columnMinimumIntegerValue");
    public static final Property columnMinimumLength = ResourceFactory.createProperty(NS + "columnMinimumLength");
    public static final Property columnMinimumStringValue = ResourceFactory.createProperty(NS + "columnMinimumStringValue");
    public static final Property columnNonnullValueCount = ResourceFactory.createProperty(NS + "columnNonnullValueCount");
    public static final Property columnSize = ResourceFactory.createProperty(NS + "columnSize");
    public static final Property columnStandardDeviation = ResourceFactory.createProperty(NS + "columnStandardDeviation");
    public static final Property columnTypeName = ResourceFactory.createProperty(NS + "columnTypeName");
    public static final Property containsSynonym = ResourceFactory.createProperty(NS + "containsSynonym");
    /**
     * created, lastModified and their neighbours are plain predicates; the Java type passed to
     * setLiteral decides the literal's datatype, e.g. a Long adds an xsd:long value.
     */
    public static final Property created = ResourceFactory.createProperty(NS + "created");
    public static final Property createdBy = ResourceFactory.createProperty(NS + "createdBy");
    public static final Property curationStatusDescription = ResourceFactory.createProperty(NS + "curationStatusDescription");
    public static final Property databaseEnvironment = ResourceFactory.createProperty(NS + "databaseEnvironment");
    public static final Property databaseName = ResourceFactory.createProperty(NS + "databaseName");
    public static final Property databasePort = ResourceFactory.createProperty(NS + "databasePort");
    public static final Property databaseServer = ResourceFactory.createProperty(NS + "databaseServer");
    public static final Property defaultPort = ResourceFactory.createProperty(NS + "defaultPort");
    public static final Property definitionSql = ResourceFactory.createProperty(NS + "definitionSql");
    public static final Property description = ResourceFactory.createProperty(NS + "description");
    public static final Property estimatedColumnCardinality = ResourceFactory.createProperty(NS + "estimatedColumnCardinality");
    public static final Property estimatedColumnNonnullValueCount = ResourceFactory.createProperty(NS + "estimatedColumnNonnullValueCount");
    public static final Property expressionFormula = ResourceFactory.createProperty(NS + "expressionFormula");
    public static final Property externalUrl = ResourceFactory.createProperty(NS + "externalUrl");
    public static final Property foreignKeyName = ResourceFactory.createProperty(NS + "foreignKeyName");
    public static final Property functionDefinition = ResourceFactory.createProperty(NS + "functionDefinition");
    public static final Property hasCatalogContext = ResourceFactory.createProperty(NS + "hasCatalogContext");
    /**
     * Links a catalog to each of its records, so a catalog reaches its resources in two steps,
     * through hasCatalogRecord and then catalogsResource.
     */
    public static final Property hasCatalogRecord = ResourceFactory.createProperty(NS + "hasCatalogRecord");
    public static final Property hasColumn = ResourceFactory.createProperty(NS + "hasColumn");
    public static final Property hasColumnListEntry = ResourceFactory.createProperty(NS + "hasColumnListEntry");
    public static final Property hasCurationStatus = ResourceFactory.createProperty(NS + "hasCurationStatus");
    public static final Property hasCurationStatusType = ResourceFactory.createProperty(NS + "hasCurationStatusType");
    public static final Property hasDashboardTile = ResourceFactory.createProperty(NS + "hasDashboardTile");
    public static final Property hasDatabaseConnectionInfo = ResourceFactory.createProperty(NS + "hasDatabaseConnectionInfo");
    public static final Property hasDatabaseType = ResourceFactory.createProperty(NS + "hasDatabaseType");
    public static final Property hasFile = ResourceFactory.createProperty(NS + "hasFile");
    public static final Property hasForeignKey = ResourceFactory.createProperty(NS + "hasForeignKey");
    public static final Property hasFunction = ResourceFactory.createProperty(NS + "hasFunction");
    public static final Property hasFunctionType = ResourceFactory.createProperty(NS + "hasFunctionType");
    public static final Property hasJdbcType = ResourceFactory.createProperty(NS + "hasJdbcType");
    public static final Property hasKeyColumns = ResourceFactory.createProperty(NS + "hasKeyColumns");
    public static final Property hasKeyValuePair = ResourceFactory.createProperty(NS + "hasKeyValuePair");
    public static final Property hasMemberAnalyticalResource = ResourceFactory.createProperty(NS + "hasMemberAnalyticalResource");
    public static final Property hasMemberColumn = ResourceFactory.createProperty(NS + "hasMemberColumn");
    public static final Property hasOwner = ResourceFactory.createProperty(NS + "hasOwner");
    public static final Property hasPreviewImage = ResourceFactory.createProperty(NS + "hasPreviewImage");
    public static final Property hasPrimaryKey = ResourceFactory.createProperty(NS + "hasPrimaryKey");
    public static final Property hasRowsAggregatedBy = ResourceFactory.createProperty(NS + "hasRowsAggregatedBy");
    public static final Property hasRowsFilteredBy = ResourceFactory.createProperty(NS + "hasRowsFilteredBy");
    public static final Property hasRowsOrderedBy = ResourceFactory.createProperty(NS + "hasRowsOrderedBy");
    public static final Property hasSchema = ResourceFactory.createProperty(NS + "hasSchema");
    public static final Property hasSourceColumns = ResourceFactory.createProperty(NS + "hasSourceColumns");
    public static final Property hasStoredProcedure = ResourceFactory.createProperty(NS + "hasStoredProcedure");
    public static final Property hasStoredProcedureType = ResourceFactory.createProperty(NS + "hasStoredProcedureType");
    public static final Property hasSynonym = ResourceFactory.createProperty(NS + "hasSynonym");
    public static final Property hasTable = ResourceFactory.createProperty(NS + "hasTable");
    public static final Property hasTargetColumns = ResourceFactory.createProperty(NS + "hasTargetColumns");
    public static final Property hasValueTally = ResourceFactory.createProperty(NS + "hasValueTally");
    public static final Property isDashboardTileFor = ResourceFactory.createProperty(NS + "isDashboardTileFor");
    public static final Property jdbcTypeNumber = ResourceFactory.createProperty(NS + "jdbcTypeNumber");
    public static final Property jdbcUrl = ResourceFactory.createProperty(NS + "jdbcUrl");
    public static final Property keyValuePairKey = ResourceFactory.createProperty(NS + "keyValuePairKey");
    public static final Property keyValuePairValue = ResourceFactory.createProperty(NS + "keyValuePairValue");
    public static final Property lastModified = ResourceFactory.createProperty(NS + "lastModified");
    public static final Property lastModifiedBy = ResourceFactory.createProperty(NS + "lastModifiedBy");
    public static final Property listIndex = ResourceFactory.createProperty(NS + "listIndex");
    public static final Property localId = ResourceFactory.createProperty(NS + "localId");
    public static final Property minhashSignature = ResourceFactory.createProperty(NS + "minhashSignature");
    public static final Property primaryKeyName = ResourceFactory.createProperty(NS + "primaryKeyName");
    public static final Property procedureDefinition = ResourceFactory.createProperty(NS + "procedureDefinition");
    public static final Property rowCount = ResourceFactory.createProperty(NS + "rowCount");
    public static final Property rowsInsertedFrom = ResourceFactory.createProperty(NS + "rowsInsertedFrom");
    public static final Property rowsUpdatedFrom = ResourceFactory.createProperty(NS + "rowsUpdatedFrom");
    public static final Property sampleCardinality = ResourceFactory.createProperty(NS + "sampleCardinality");
    public static final Property sampleCount = ResourceFactory.createProperty(NS + "sampleCount");
    public static final Property sampleNonnullValueCount = ResourceFactory.createProperty(NS + "sampleNonnullValueCount");
    public static final Property sampleValue = ResourceFactory.createProperty(NS + "sampleValue");
    public static final Property selectsDataFrom = ResourceFactory.createProperty(NS + "selectsDataFrom");
    public static final Property serverName = ResourceFactory.createProperty(NS + "serverName");
    public static final Property sourcedDataFrom = ResourceFactory.createProperty(NS + "sourcedDataFrom");
    public static final Property tallyCount = ResourceFactory.createProperty(NS + "tallyCount");
    public static final Property tallyValue = ResourceFactory.createProperty(NS + "tallyValue");
    public static final Property title = ResourceFactory.createProperty(NS + "title");
    public static final Property usesDataFrom = ResourceFactory.createProperty(NS + "usesDataFrom");

    // individuals
    public static final Resource DB_TYPE_AZURESYNAPSE = ResourceFactory.createResource(NS + "DB_TYPE_AZURESYNAPSE");
    /**
     * As with every individual, the string after NS repeats the constant name, and renaming the
     * field without the string, or the reverse, breaks that match. The shared DB_TYPE_ prefix
     * groups these values, which setReference accepts directly as Resources.
     */
    public static final Resource DB_TYPE_DATABRICKS = ResourceFactory.createResource(NS + "DB_TYPE_DATABRICKS");
    public static final Resource DB_TYPE_DB2 = ResourceFactory.createResource(NS + "DB_TYPE_DB2");
    public static final Resource DB_TYPE_DENODO = ResourceFactory.createResource(NS + "DB_TYPE_DENODO");
    public static final Resource DB_TYPE_DERBY = ResourceFactory.createResource(NS + "DB_TYPE_DERBY");
    public static final Resource DB_TYPE_MYSQL = ResourceFactory.createResource(NS + "DB_TYPE_MYSQL");
    public static final Resource DB_TYPE_NETEZZA = ResourceFactory.createResource(NS + "DB_TYPE_NETEZZA");
    public static final Resource DB_TYPE_ORACLE = ResourceFactory.createResource(NS + "DB_TYPE_ORACLE");
    public static final Resource DB_TYPE_POSTGRESQL = ResourceFactory.createResource(NS + "DB_TYPE_POSTGRESQL");
    public static final Resource DB_TYPE_REDSHIFT = ResourceFactory.createResource(NS + "DB_TYPE_REDSHIFT");
    public static final Resource DB_TYPE_SNOWFLAKE = ResourceFactory.createResource(NS + "DB_TYPE_SNOWFLAKE");
    public static final Resource DB_TYPE_SQLSERVER = ResourceFactory.createResource(NS + "DB_TYPE_SQLSERVER");
    public static final Resource DB_TYPE_TERADATA = ResourceFactory.createResource(NS + "DB_TYPE_TERADATA");
    /**
     * E.g. FUNCTION_TYPE_NO_TABLE is NS + "FUNCTION_TYPE_NO_TABLE". These individuals carry no
     * rdf:type, since constants add no triples, so a model types them only if some code adds that
     * triple itself.
     */
    public static final Resource FUNCTION_TYPE_NO_TABLE = ResourceFactory.createResource(NS + "FUNCTION_TYPE_NO_TABLE");
    public static final Resource FUNCTION_TYPE_RESULT_UNKNOWN = ResourceFactory.createResource(NS + "FUNCTION_TYPE_RESULT_UNKNOWN");
    public static final Resource FUNCTION_TYPE_RETURNS_TABLE = ResourceFactory.createResource(NS + "FUNCTION_TYPE_RETURNS_TABLE");
    /**
     * The only curation-status value listed; another status can still be linked by passing its IRI
     * string to setReference, which creates a resource for any string it gets.
     */
    public static final Resource RESOURCE_CURATION_STATUS_TYPE_INCOMPLETE = ResourceFactory.createResource(NS + "RESOURCE_CURATION_STATUS_TYPE_INCOMPLETE");
    /**
     * Three values with the STORED_PROCEDURE_TYPE_ prefix, parallel to the FUNCTION_TYPE_ group
     * but with distinct IRIs, so a function value never equals a procedure value.
     */
    public static final Resource STORED_PROCEDURE_TYPE_NO_RESULT = ResourceFactory.createResource(NS + "STORED_PROCEDURE_TYPE_NO_RESULT");
    public static final Resource STORED_PROCEDURE_TYPE_RESULT_UNKNOWN = ResourceFactory.createResource(NS + "STORED_PROCEDURE_TYPE_RESULT_UNKNOWN");
    public static final Resource STORED_PROCEDURE_TYPE_RETURNS_RESULT = ResourceFactory.createResource(NS + "STORED_PROCEDURE_TYPE_RETURNS_RESULT");
}
