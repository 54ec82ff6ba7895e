/*
 * Marker type for Power BI measures, treated as a data resource.
 */
package org.garvora.powerbi;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.DataResource;

public interface PowerBIMeasure extends KosStatefulResourceGenerator, DataResource {
}
