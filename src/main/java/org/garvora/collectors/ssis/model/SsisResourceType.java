/*
 * Lists the SSIS resource kinds and maps SSISDB object_type codes back to the first five of them.
 */
package org.garvora.collectors.ssis.model;

import java.util.Arrays;

/**
 * The kinds of SSIS resource; the name goes into the resource IRIs. The object type codes are those
 * of the SSISDB catalog views (object_type columns).
 */
public enum SsisResourceType {
    FOLDER(10),
    PROJECT(20),
    PACKAGE(30),
    ENVIRONMENT(40),
    EXECUTION(50),
    ENVIRONMENT_VARIABLE,
    PARAMETER,
    OPERATION,
    CONNECTION_MANAGER,
    EXECUTABLE,
    DATAFLOW_TASK,
    DATAFLOW_COMPONENT,
    COLUMN;

    private final Integer objectType;

    SsisResourceType() {
        this(null);
    }

    SsisResourceType(Integer objectType) {
        this.objectType = objectType;
    }

    /**
     * Returns null for an unknown code.
     */
    public static SsisResourceType getResourceType(int objectType) {
        // Scans in declaration order; kinds without a code are skipped by the null check, so only
        // 10 to 50 give a type, and 60, for example, gives null.
        return Arrays.stream(values()).filter(t -> t.objectType != null && t.objectType == objectType).findFirst().orElse(null);
    }
}
