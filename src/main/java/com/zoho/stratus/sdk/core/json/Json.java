/*
 * Reads JSON into a given class or a generic list type, and writes any value as JSON.
 */
package com.zoho.stratus.sdk.core.json;

import java.util.List;

/**
 * Reads and writes the service's JSON.
 */
public interface Json {

    <T> T readString(String json, Class<T> type) throws JsonException;

    <T> List<T> readStringToList(String json, Type<List<T>> type) throws JsonException;

    String writeString(Object value) throws JsonException;
}
