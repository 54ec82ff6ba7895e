/*
 * Marker interface that combines the stateful resource generator with database-function,
 * tabular-query, resource and data-resource types, adding no methods.
 */
package org.garvora.oracle;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.DataResource;
import org.garvora.kos.DatabaseFunction;
import org.garvora.kos.Resource;
import org.garvora.kos.TabularQueryResource;

public interface OracleDatabaseFunction extends KosStatefulResourceGenerator, DatabaseFunction, TabularQueryResource, Resource, DataResource {
}
