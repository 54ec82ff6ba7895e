/*
 * Maps the SSISDB execution and operation status codes, 1 to 9, to their KOS terms through
 * getResource.
 */
package org.garvora.collectors.ssis.model.resultset;

import java.util.Arrays;

import org.apache.jena.rdf.model.Resource;
import org.garvora.SsisKosTerms;

/**
 * The status codes of SSISDB executions and operations.
 */
public enum ProcessStatus {
    CREATED(1, SsisKosTerms.PROCESS_STATUS_CREATED),
    RUNNING(2, SsisKosTerms.PROCESS_STATUS_RUNNING),
    CANCELED(3, SsisKosTerms.PROCESS_STATUS_CANCELED),
    FAILED(4, SsisKosTerms.PROCESS_STATUS_FAILED),
    PENDING(5, SsisKosTerms.PROCESS_STATUS_PENDING),
    ENDED_UNEXPECTEDLY(6, SsisKosTerms.PROCESS_STATUS_ENDED_UNEXPECTEDLY),
    SUCCEEDED(7, SsisKosTerms.PROCESS_STATUS_SUCCEEDED),
    STOPPING(8, SsisKosTerms.PROCESS_STATUS_STOPPING),
    COMPLETED(9, SsisKosTerms.PROCESS_STATUS_COMPLETED);

    private final int code;
    /**
     * A term constant from SsisKosTerms, fixed when the class loads.
     */
    private final Resource resource;

    ProcessStatus(int code, Resource resource) {
        this.code = code;
        this.resource = resource;
    }

    /**
     * Returns null for an unknown code.
     */
    public static Resource getResource(int status) {
        // Scans linearly in declaration order; 0, which getInt gives for a NULL status, and any
        // code outside 1 to 9 give null.
        return Arrays.stream(values()).filter(s -> s.code == status).map(s -> s.resource).findFirst().orElse(null);
    }
}
