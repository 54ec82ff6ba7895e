/*
 * Marker interface that combines the stateful resource generator with stored-procedure,
 * tabular-query, resource and data-resource types, and declares no members of its own.
 */
package org.garvora.oracle;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.DataResource;
import org.garvora.kos.DatabaseStoredProcedure;
import org.garvora.kos.Resource;
import org.garvora.kos.TabularQueryResource;

public interface OracleDatabaseStoredProcedure extends KosStatefulResourceGenerator, DatabaseStoredProcedure, TabularQueryResource, Resource, DataResource {
}
