package com.dramenex.truenas.vcp.storage.rest.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds ObjectMappers that do not fail on unknown properties and use the given deserializers,
 * each registered for the type it handles.
 */
public class JacksonNonBlockingObjectMapperFactory {

    private List<StdDeserializer<?>> jsonDeserializers = new ArrayList<>();

    public void setJsonDeserializers(List<StdDeserializer<?>> jsonDeserializers) {
        this.jsonDeserializers = jsonDeserializers;
    }

    /**
     * Returns a new mapper on each call, so callers can configure it further.
     */
    public ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        SimpleModule module = new SimpleModule("NonBlockingDeserializers");
        for (StdDeserializer<?> deserializer : jsonDeserializers) {
            addDeserializer(module, deserializer);
        }
        mapper.registerModule(module);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    @SuppressWarnings("unchecked")
    private static <T> void addDeserializer(SimpleModule module, StdDeserializer<T> deserializer) {
        module.addDeserializer((Class<T>) deserializer.handledType(), deserializer);
    }
}
