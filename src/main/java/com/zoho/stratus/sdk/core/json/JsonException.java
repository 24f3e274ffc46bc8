package com.zoho.stratus.sdk.core.json;

import java.io.IOException;

/**
 * JSON that could not be read or written.
 */
public class JsonException extends IOException {

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
