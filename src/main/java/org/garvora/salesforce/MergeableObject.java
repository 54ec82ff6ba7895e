/*
 * Marker type combining object, resource and generator interfaces, with no members of its own.
 */
package org.garvora.salesforce;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.Resource;

public interface MergeableObject extends KosStatefulResourceGenerator, SalesforceObject, SalesforceResource, Resource  {
}
