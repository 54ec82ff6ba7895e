/*
 * Marker type for Reltio attribute containers, with only the core setters.
 */
package org.garvora.reltio;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.Resource;

public interface ReltioAttributeContainer extends KosStatefulResourceGenerator, Resource {
}
