package com.zoho.platformai.ai.exception;

/**
 * A call to a provider failed.
 */
public class AIException extends Exception {

    public AIException(String message) {
        super(message);
    }

    public AIException(Throwable cause) {
        super(cause);
    }
}
