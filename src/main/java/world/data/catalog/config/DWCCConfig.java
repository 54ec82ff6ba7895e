/*
 * Exposes the build's version to callers as a static lookup that reads the manifest again on every
 * call instead of caching it.
 */
package world.data.catalog.config;

/**
 * Run-time facts about the program.
 */
public class DWCCConfig {

    /**
     * The Implementation-Version of the jar manifest; "dev" when run from classes.
     */
    public static String getVersion() {
        String version = DWCCConfig.class.getPackage().getImplementationVersion();
        return version != null ? version : "dev";
    }
}
