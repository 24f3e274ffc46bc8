/*
 * Builds the client's JSON processor on a Jackson ObjectMapper: newInstance makes a fresh mapper
 * that does not fail on unknown properties and wraps it in a private Json whose three methods
 * delegate to it. Each call gets its own mapper, so configuration is never shared between
 * instances. A JsonProcessingException from any method is rethrown as JsonException with the cause
 * kept.
 */
package com.zoho.stratus.sdk.core.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * The JSON processor over Jackson; properties the models don't know are ignored.
 */
public final class JacksonJsonPlugin implements JsonPlugin {

    @Override
    public Json newInstance() {
        return new JacksonJson(new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false));
    }

    private static final class JacksonJson implements Json {

        private final ObjectMapper mapper;

        JacksonJson(ObjectMapper mapper) {
            this.mapper = mapper;
        }

        @Override
        public <T> T readString(String json, Class<T> type) throws JsonException {
            try {
                return mapper.readValue(json, type);
            } catch (JsonProcessingException e) {
                throw new JsonException("unable to read " + type.getSimpleName() + " from JSON", e);
            }
        }

        @Override
        public <T> List<T> readStringToList(String json, Type<List<T>> type) throws JsonException {
            try {
                // type.getType() is the reflect Type a Type subclass captured, such as List<X>;
                // constructType turns it into a Jackson type that keeps the list's element class.
                return mapper.readValue(json, mapper.getTypeFactory().constructType(type.getType()));
            } catch (JsonProcessingException e) {
                throw new JsonException("unable to read " + type.getType() + " from JSON", e);
            }
        }

        @Override
        public String writeString(Object value) throws JsonException {
            try {
                return mapper.writeValueAsString(value);
            } catch (JsonProcessingException e) {
                throw new JsonException("unable to write JSON", e);
            }
        }
    }
}
