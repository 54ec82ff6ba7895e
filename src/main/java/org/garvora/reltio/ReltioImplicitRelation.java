/*
 * Marker type combining the relation, resource and attribute-container interfaces without adding
 * members.
 */
package org.garvora.reltio;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.Resource;

public interface ReltioImplicitRelation extends KosStatefulResourceGenerator, ReltioRelation, Resource, ReltioResource, ReltioAttributeContainer {
}
