/*
 * Marker type for embeddable Power BI items, an analytical resource.
 */
package org.garvora.powerbi;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.AnalyticalResource;

public interface PowerBIEmbeddableResource extends KosStatefulResourceGenerator, AnalyticalResource {
}
