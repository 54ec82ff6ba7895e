/*
 * Marker type combining field, resource and generator interfaces, with no members of its own.
 */
package org.garvora.salesforce;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.Resource;

public interface UniqueField extends KosStatefulResourceGenerator, SalesforceField, SalesforceResource, Resource {
}
