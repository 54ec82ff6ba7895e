/*
 * Marker type for data resources; it adds nothing to the core setters.
 */
package org.garvora.kos;

import org.garvora.KosStatefulResourceGenerator;

public interface DataResource extends KosStatefulResourceGenerator, Resource {
}
