/*
 * Marker type for Reltio relations, with only the core setters.
 */
package org.garvora.reltio;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.Resource;

public interface ReltioRelation extends KosStatefulResourceGenerator, Resource {
}
