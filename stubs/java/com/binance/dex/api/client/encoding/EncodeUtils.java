// Stands in for the Binance DEX Java SDK's EncodeUtils: the canonical JSON that is signed (Jackson, keys sorted,
// no spaces).
package com.binance.dex.api.client.encoding;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.nio.charset.StandardCharsets;

public class EncodeUtils {
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS).build();

    private EncodeUtils() {
    }

    public static byte[] toJsonEncodeBytes(Object object) throws JsonProcessingException {
        return MAPPER.writeValueAsString(object).getBytes(StandardCharsets.UTF_8);
    }
}
