/*
 * Pairs each JDBC function-type code with its KOS individual, so a code read from getFunctions is
 * turned into a resource by comparing it with getFunctionType.
 */
package org.garvora.collectors.jdbc;

import java.sql.DatabaseMetaData;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.jena.rdf.model.Resource;
import org.garvora.KosTerms;

/**
 * The FUNCTION_TYPE codes of DatabaseMetaData.getFunctions and their KOS individuals.
 */
@Getter
@AllArgsConstructor
public enum DatabaseFunctionType {
    RESULT_UNKNOWN(DatabaseMetaData.functionResultUnknown, KosTerms.FUNCTION_TYPE_RESULT_UNKNOWN),
    NO_TABLE(DatabaseMetaData.functionNoTable, KosTerms.FUNCTION_TYPE_NO_TABLE),
    RETURNS_TABLE(DatabaseMetaData.functionReturnsTable, KosTerms.FUNCTION_TYPE_RETURNS_TABLE);

    /**
     * Holds the DatabaseMetaData constant as the driver reports it.
     */
    private final int functionType;
    private final Resource functionTypeResource;
}
