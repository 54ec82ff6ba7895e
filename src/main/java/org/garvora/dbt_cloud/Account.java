package org.garvora.dbt_cloud;

import org.garvora.KosStatefulResourceGenerator;
import org.garvora.kos.Resource;

/**
 * A dbt Cloud account; it carries only the KOS core properties.
 */
public interface Account extends KosStatefulResourceGenerator, Resource {
}
