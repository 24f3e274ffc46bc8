package com.zoho.stratus.sdk.core.exception;

/**
 * A failure inside the SDK itself (metadata, version, invalid parameters), with an error code.
 */
public class StratusSdkException extends RuntimeException {

    private final String code;

    public StratusSdkException(String code, String message) {
        super(message);
        this.code = code;
    }

    public StratusSdkException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
