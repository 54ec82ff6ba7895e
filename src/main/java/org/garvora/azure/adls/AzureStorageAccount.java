/*
 * Type for an Azure storage account resource; it adds no setters of its own.
 */
package org.garvora.azure.adls;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.Resource;

public interface AzureStorageAccount extends KosStatefulResourceGenerator, Resource {
}
