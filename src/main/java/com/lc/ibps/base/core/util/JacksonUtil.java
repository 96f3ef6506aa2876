/*
 * JSON checks and parsing with one shared Jackson ObjectMapper, which is used only for reading
 * here.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * <pre>
 * 描述：JSON工具
 * </pre>
 */
public class JacksonUtil {

    /**
     * Both methods reuse this one mapper; an ObjectMapper that is not reconfigured after creation
     * can serve concurrent reads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * 只有JSON对象或数组为true
     */
    public static boolean isJson(String text) {
        try {
            JsonNode node = MAPPER.readTree(text);
            // Scalars such as 42 or "x" parse without error but are rejected here; the null check
            // covers Jackson versions that return null for empty input.
            return node != null && (node.isObject() || node.isArray());
        } catch (JsonProcessingException e) {
            return false;
        }
    }

    public static Map<String, Object> toMap(String text) {
        try {
            // A JSON array or a scalar cannot bind to a Map and fails with a
            // JsonProcessingException, which is rethrown as BaseException; the literal null gives
            // null.
            return MAPPER.readValue(text, new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException e) {
            throw new BaseException(e);
        }
    }
}
