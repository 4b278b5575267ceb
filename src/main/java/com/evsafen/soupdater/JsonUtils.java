/*
 * Serializes an object to a JSON string with the shared Jackson mapper. A null object gives the
 * text "null", and a serialization failure gives an empty string.
 */
package com.evsafen.soupdater;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.LogManager;

public class JsonUtils {
    private static ObjectMapper mapper = JsonMapperHolder.getMapper();

    public static String toJson(Object object) {
        if (object == null) {
            return "null";
        }

        try {
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            LogManager.logError("Jsonutils", "JsonProcessingException", e);
        }

        // Reached only after a serialization error has been logged.
        return "";
    }
}
