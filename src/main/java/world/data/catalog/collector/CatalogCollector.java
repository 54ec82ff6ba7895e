/*
 * Constants shared by catalog output: the default site host, the prefix map every catalog may use,
 * and the default IRI base built from the site and the agent.
 */
package world.data.catalog.collector;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.garvora.KosTerms;

import world.data.dwec.DWEC;

public class CatalogCollector {

    public static final String DEFAULT_SITE = "localhost";

    // Prefixes every emitted catalog may use.
    public static final Map<String, String> NS_MAP;

    static {
        // Starts from the canonical KOS prefixes and adds dwec; an existing dwec entry would be
        // replaced.
        Map<String, String> nsMap = new HashMap<>(KosTerms.CANONICAL_NS_MAP);
        nsMap.put("dwec", DWEC.NS);
        // The map is wrapped read-only so no caller can change the shared prefixes.
        NS_MAP = Collections.unmodifiableMap(nsMap);
    }

    /**
     * The IRI base when no --base is given: "https://localhost/acme/" for agent "acme" on the
     * default site. Ends with "/"; a null site means the default site, a null agent is left out.
     */
    public static String makeBaseUri(String site, String agent) {
        return "https://" + (site == null ? DEFAULT_SITE : site) + "/" + (agent == null ? "" : agent + "/");
    }
}
