/*
 * Marker type for Power BI report pages, an analytical resource.
 */
package org.garvora.powerbi;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.AnalyticalResource;

public interface PowerBIReportPage extends KosStatefulResourceGenerator, AnalyticalResource {
}
