/*
 * Marker type for stored procedures, a tabular query data resource.
 */
package org.garvora.kos;

import org.garvora.KosStatefulResourceGenerator;

public interface DatabaseStoredProcedure extends KosStatefulResourceGenerator, TabularQueryResource, DataResource, Resource {
}
