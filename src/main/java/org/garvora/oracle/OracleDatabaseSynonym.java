/*
 * Marker interface that joins the stateful resource generator with the synonym, resource and
 * data-resource types, adding nothing.
 */
package org.garvora.oracle;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.DataResource;
import org.garvora.kos.DatabaseSynonym;
import org.garvora.kos.Resource;

public interface OracleDatabaseSynonym extends KosStatefulResourceGenerator, DatabaseSynonym, Resource, DataResource {
}
