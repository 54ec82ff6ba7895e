package org.garvora.collectors;

import lombok.experimental.SuperBuilder;
import org.garvora.BaseKosCollectorConfig;

/**
 * Base of the configs of collectors that harvest from a service's API.
 */
@SuperBuilder(toBuilder = true)
public abstract class ApiCollectorConfig extends BaseKosCollectorConfig {
}
