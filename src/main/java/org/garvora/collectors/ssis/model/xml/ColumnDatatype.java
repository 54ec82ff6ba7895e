/*
 * Lists the SSIS data types with their numeric code, pipeline spelling and nearest JDBC type, and
 * turns any of the three spellings into the canonical enum name, which getJdbcColumnTypeResource
 * then maps to a KOS JDBC type.
 */
package org.garvora.collectors.ssis.model.xml;

import java.sql.JDBCType;
import java.util.Arrays;

import org.apache.jena.rdf.model.Resource;
import org.garvora.collectors.jdbc.AbstractJdbcCollector;

/**
 * The SSIS data types. A type is written as "DT_I4" in Lookup metadata, as "i4" in the pipeline and
 * as its code "3" in flat file columns; all three give the canonical name "DT_I4".
 */
public enum ColumnDatatype {
    DT_I2("2", "i2", JDBCType.SMALLINT),
    DT_I4("3", "i4", JDBCType.INTEGER),
    DT_R4("4", "r4", JDBCType.REAL),
    DT_R8("5", "r8", JDBCType.DOUBLE),
    /**
     * Several types share a JDBC type (DT_CY and DT_DECIMAL both give DECIMAL), so the mapping
     * cannot be run backwards.
     */
    DT_CY("6", "cy", JDBCType.DECIMAL),
    DT_DATE("7", "date", JDBCType.TIMESTAMP),
    DT_BOOL("11", "bool", JDBCType.BOOLEAN),
    DT_DECIMAL("14", "decimal", JDBCType.DECIMAL),
    DT_I1("16", "i1", JDBCType.TINYINT),
    DT_UI1("17", "ui1", JDBCType.TINYINT),
    DT_UI2("18", "ui2", JDBCType.INTEGER),
    DT_UI4("19", "ui4", JDBCType.BIGINT),
    DT_I8("20", "i8", JDBCType.BIGINT),
    DT_UI8("21", "ui8", JDBCType.NUMERIC),
    DT_FILETIME("64", "fileTime", JDBCType.TIMESTAMP),
    DT_GUID("72", "guid", JDBCType.CHAR),
    DT_BYTES("128", "bytes", JDBCType.VARBINARY),
    DT_STR("129", "str", JDBCType.VARCHAR),
    DT_WSTR("130", "wstr", JDBCType.NVARCHAR),
    DT_NUMERIC("131", "numeric", JDBCType.NUMERIC),
    DT_DBDATE("133", "dbDate", JDBCType.DATE),
    DT_DBTIME("134", "dbTime", JDBCType.TIME),
    DT_DBTIMESTAMP("135", "dbTimeStamp", JDBCType.TIMESTAMP),
    DT_DBTIME2("145", "dbTime2", JDBCType.TIME),
    DT_DBTIMESTAMPOFFSET("146", "dbTimeStampOffset", JDBCType.TIMESTAMP_WITH_TIMEZONE),
    DT_IMAGE("301", "image", JDBCType.LONGVARBINARY),
    DT_TEXT("302", "text", JDBCType.LONGVARCHAR),
    DT_NTEXT("303", "nText", JDBCType.LONGNVARCHAR),
    DT_DBTIMESTAMP2("304", "dbTimeStamp2", JDBCType.TIMESTAMP);

    private final String code;
    private final String pipelineName;
    private final JDBCType jdbcType;

    ColumnDatatype(String code, String pipelineName, JDBCType jdbcType) {
        this.code = code;
        this.pipelineName = pipelineName;
        this.jdbcType = jdbcType;
    }

    /**
     * Null gives null; a type that is not known is returned as it is.
     */
    public static String getCanonicalDatatype(String datatype) {
        // Tests each type in declaration order and returns the first hit: "I4" matches the
        // pipeline name "i4" ignoring case and gives "DT_I4", "3" matches the code exactly, and
        // "dt_i4" matches the enum name; "xyz" finds nothing and comes back unchanged.
        return datatype == null ? null : Arrays.stream(values())
                .filter(t -> t.name().equalsIgnoreCase(datatype) || t.pipelineName.equalsIgnoreCase(datatype) || t.code.equals(datatype))
                .map(Enum::name).findFirst().orElse(datatype);
    }

    /**
     * The KOS JDBC type of a canonical type name, or null.
     */
    public static Resource getJdbcColumnTypeResource(String canonicalDatatype) {
        // The name must match exactly, case included, so pass the result of getCanonicalDatatype;
        // a type whose JDBC type has no entry in JDBC_TYPE_MAP also gives null, because
        // Optional.map turns a null result into an empty Optional.
        return Arrays.stream(values()).filter(t -> t.name().equals(canonicalDatatype))
                .findFirst().map(t -> AbstractJdbcCollector.JDBC_TYPE_MAP.get(t.jdbcType)).orElse(null);
    }
}
