package com.zoho.log360.casb.crps.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

/**
 * Centralized utility for Jackson {@link ObjectMapper} management.
 * <p>
 * This class provides a singleton {@link ObjectMapper} instance that is thread-safe
 * after configuration. It also provides {@link ObjectReader} and {@link ObjectWriter}
 * instances for optimized mapping operations.
 * </p>
 */
public final class JacksonUtil {
    /**
     * Unknown JSON properties are ignored instead of failing deserialization, so payloads may
     * carry fields the target class lacks.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * The reader and writer take the mapper's configuration at this point; later changes made
     * through getMapper() do not reach them.
     */
    private static final ObjectReader READER = MAPPER.reader();
    private static final ObjectWriter WRITER = MAPPER.writer();

    private JacksonUtil() {
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static ObjectReader getReader() {
        return READER;
    }

    public static ObjectWriter getWriter() {
        return WRITER;
    }
}
