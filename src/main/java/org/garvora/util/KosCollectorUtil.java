/*
 * Percent-encodes text as UTF-8. URLEncoder writes a literal '+' as %2B, so every '+' in its
 * output stands for a space and can become %20.
 */
package org.garvora.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class KosCollectorUtil {

    /**
     * Percent-encodes the text for use in a URL path segment or query value; a space becomes %20.
     */
    public static String getUrlEncodedString(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
