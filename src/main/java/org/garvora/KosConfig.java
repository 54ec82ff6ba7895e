/*
 * Passes on the version from DWCCConfig.getVersion() unchanged.
 */
package org.garvora;

import world.data.catalog.config.DWCCConfig;

public class KosConfig {

    public static String getVersion() {
        return DWCCConfig.getVersion();
    }
}
