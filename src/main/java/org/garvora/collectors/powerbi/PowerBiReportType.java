/*
 * Looks up a Power BI report type string through PowerBIReportTypeEnum.lookup and returns the
 * matching vocabulary term. The lookup is a static helper on a class that cannot be instantiated.
 */
package org.garvora.collectors.powerbi;

import org.apache.jena.rdf.model.Resource;
import org.garvora.PowerBiKosTerms.PowerBIReportTypeEnum;

/**
 * Maps the reportType of the Power BI API ("PowerBIReport", "PaginatedReport") to its term.
 */
public final class PowerBiReportType {

    private PowerBiReportType() {
    }

    /**
     * Null for a null or unknown report type.
     */
    public static Resource getReportTypeResource(String reportType) {
        PowerBIReportTypeEnum type = PowerBIReportTypeEnum.lookup(reportType);
        return type == null ? null : type.getTerm();
    }
}
