/*
 * Expands ${NAME} placeholders in a string from environment variables or system properties.
 */
package org.garvora.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnvironmentVariableUtil {

    /**
     * The match ends at the first closing brace, so "${A}${B}" gives two separate matches.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{([^}]+)}");

    /**
     * Replaces each ${NAME} with the environment variable NAME, else the system property NAME.
     * A reference to neither is left as it is.
     */
    public static String replaceEnvironmentVariablesOrSystemProperties(String value) {
        return VARIABLE_PATTERN.matcher(value).replaceAll(match -> {
            String name = match.group(1);
            String replacement = System.getenv(name) != null ? System.getenv(name) : System.getProperty(name);
            // quoteReplacement keeps any $ or \ in the value literal; replaceAll would otherwise
            // read them as group references.
            return Matcher.quoteReplacement(replacement != null ? replacement : match.group());
        });
    }
}
