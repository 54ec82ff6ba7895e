/*
 * Marker type for analytical resources; it adds nothing to the core setters.
 */
package org.garvora.kos;

import org.garvora.KosStatefulResourceGenerator;

public interface AnalyticalResource extends KosStatefulResourceGenerator, Resource {
}
