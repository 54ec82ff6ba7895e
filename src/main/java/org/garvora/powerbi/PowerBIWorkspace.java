/*
 * Marker type for Power BI workspaces, with only the core setters.
 */
package org.garvora.powerbi;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.Resource;

public interface PowerBIWorkspace extends KosStatefulResourceGenerator, Resource {
}
