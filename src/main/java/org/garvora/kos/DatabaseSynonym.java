/*
 * Marker type for database synonyms, a kind of data resource.
 */
package org.garvora.kos;

import org.garvora.KosStatefulResourceGenerator;

public interface DatabaseSynonym extends KosStatefulResourceGenerator, DataResource, Resource {
}
