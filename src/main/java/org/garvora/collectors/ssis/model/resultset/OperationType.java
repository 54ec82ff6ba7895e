/*
 * Maps each SSISDB operation type code to its KOS term; getResource is the only lookup.
 */
package org.garvora.collectors.ssis.model.resultset;

import java.util.Arrays;

import org.apache.jena.rdf.model.Resource;
import org.garvora.SsisKosTerms;

/**
 * The operation type codes of SSISDB.catalog.operations.
 */
public enum OperationType {
    INITIALIZATION(1, SsisKosTerms.OPERATION_TYPE_INITIALIZATION),
    RETENTION_WINDOW(2, SsisKosTerms.OPERATION_TYPE_RETENTION_WINDOW),
    MAX_PROJECT_VERSIONS(3, SsisKosTerms.OPERATION_TYPE_MAX_PROJECT_VERSIONS),
    DEPLOY_PROJECT(101, SsisKosTerms.OPERATION_TYPE_DEPLOY_PROJECT),
    RESTORE_PROJECT(106, SsisKosTerms.OPERATION_TYPE_RESTORE_PROJECT),
    CREATE_AND_START_EXECUTION(200, SsisKosTerms.OPERATION_TYPE_CREATE_AND_START_EXECUTION),
    STOP_OPERATION(202, SsisKosTerms.OPERATION_TYPE_STOP_OPERATION),
    VALIDATE_PROJECT(300, SsisKosTerms.OPERATION_TYPE_VALIDATE_PROJECT),
    VALIDATE_PACKAGE(301, SsisKosTerms.OPERATION_TYPE_VALIDATE_PACKAGE),
    CONFIGURE_CATALOG(1000, SsisKosTerms.OPERATION_TYPE_CONFIGURE_CATALOG);

    /**
     * Codes between the listed ones, such as 4 to 100 or 102 to 105, have no entry.
     */
    private final int code;
    private final Resource resource;

    OperationType(int code, Resource resource) {
        this.code = code;
        this.resource = resource;
    }

    /**
     * Returns null for an unknown code.
     */
    public static Resource getResource(int type) {
        // Scans linearly in declaration order; a code with no entry, such as 102, gives null, so
        // callers must handle a missing term.
        return Arrays.stream(values()).filter(t -> t.code == type).map(t -> t.resource).findFirst().orElse(null);
    }
}
