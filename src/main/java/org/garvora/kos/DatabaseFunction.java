/*
 * Marker type for database functions, a tabular query data resource.
 */
package org.garvora.kos;

import org.garvora.KosStatefulResourceGenerator;

public interface DatabaseFunction extends KosStatefulResourceGenerator, TabularQueryResource, DataResource, Resource {
}
