/*
 * Pairs each JDBC procedure-type code with its KOS individual; a PROCEDURE_TYPE value from
 * getProcedures is matched against getStoredProcedureType to find the resource.
 */
package org.garvora.collectors.jdbc;

import java.sql.DatabaseMetaData;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.jena.rdf.model.Resource;
import org.garvora.KosTerms;

/**
 * The PROCEDURE_TYPE codes of DatabaseMetaData.getProcedures and their KOS individuals.
 */
@Getter
@AllArgsConstructor
public enum DatabaseStoredProcedureType {
    RESULT_UNKNOWN(DatabaseMetaData.procedureResultUnknown, KosTerms.STORED_PROCEDURE_TYPE_RESULT_UNKNOWN),
    NO_RESULT(DatabaseMetaData.procedureNoResult, KosTerms.STORED_PROCEDURE_TYPE_NO_RESULT),
    RETURNS_RESULT(DatabaseMetaData.procedureReturnsResult, KosTerms.STORED_PROCEDURE_TYPE_RETURNS_RESULT);

    /**
     * The DatabaseMetaData constant the driver reports in PROCEDURE_TYPE.
     */
    private final int storedProcedureType;
    private final Resource storedProcedureTypeResource;
}
