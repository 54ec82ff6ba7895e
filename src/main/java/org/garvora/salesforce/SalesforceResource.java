/*
 * Groups SalesforceField and SalesforceObject, which extend it; it adds no members.
 */
package org.garvora.salesforce;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.Resource;

public interface SalesforceResource extends KosStatefulResourceGenerator, Resource {
}
