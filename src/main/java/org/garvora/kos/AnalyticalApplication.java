/*
 * Marker type for analytical applications that combines the analytical and core setters.
 */
package org.garvora.kos;

import org.garvora.KosStatefulResourceGenerator;

public interface AnalyticalApplication extends KosStatefulResourceGenerator, AnalyticalResource, Resource {
}
