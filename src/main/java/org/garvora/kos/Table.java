/*
 * Marker type for tables, a data resource with no extra setters.
 */
package org.garvora.kos;

import org.garvora.KosStatefulResourceGenerator;

public interface Table extends KosStatefulResourceGenerator, DataResource, Resource {
}
