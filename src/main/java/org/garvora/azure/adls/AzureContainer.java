/*
 * Type for an Azure container resource; it adds no setters of its own.
 */
package org.garvora.azure.adls;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.Resource;

public interface AzureContainer extends KosStatefulResourceGenerator, Resource {
}
