/*
 * Serializes objects to JSON text or UTF-8 bytes with one shared ObjectMapper, falling back to
 * "{}" on failure.
 */
package com.ai.aif.log4x.util;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonProcessingException;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;
import com.ai.aif.log4x.logging.tinylog.Logger;

/**
 * JSON serialization with the relocated Jackson.
 */
public final class JsonHelper {

    /**
     * Shared by all callers, since an ObjectMapper can be used from many threads once it is
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonHelper() {
    }

    public static String writeValueAsString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            Logger.error(e, "Cannot write {} as JSON", value.getClass().getName());
            // Callers always get valid JSON, even when the object cannot be written.
            return "{}";
        }
    }

    public static byte[] writeValueAsBytes(Object value) {
        return writeValueAsString(value).getBytes(Charsets.UTF_8);
    }
}
