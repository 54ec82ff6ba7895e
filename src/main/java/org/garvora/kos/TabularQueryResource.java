/*
 * Marker type placing tabular query resources under DataResource.
 */
package org.garvora.kos;

import org.garvora.KosStatefulResourceGenerator;

public interface TabularQueryResource extends KosStatefulResourceGenerator, DataResource, Resource {
}
