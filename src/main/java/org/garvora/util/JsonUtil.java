/*
 * Parses JSON text into an instance of the given class with one shared Jackson mapper; any parse
 * or mapping failure surfaces as JsonProcessingException.
 */
package org.garvora.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static <T> T parseJsonObject(String json, Class<T> type) throws JsonProcessingException {
        return OBJECT_MAPPER.readValue(json, type);
    }
}
