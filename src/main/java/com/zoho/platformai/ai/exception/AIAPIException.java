package com.zoho.platformai.ai.exception;

import lombok.Getter;
import lombok.Setter;

/**
 * The provider answered with an error: its HTTP status, the error it sent, and this library's
 * code for a missing (110001) or unreadable (110002) answer.
 */
@Getter
@Setter
public class AIAPIException extends AIException {
    private int apiStatusCode;
    private int code;
    private Object error;

    public AIAPIException(String message) {
        super(message);
    }

    public AIAPIException(int apiStatusCode, Object error) {
        super(String.valueOf(error));
        this.apiStatusCode = apiStatusCode;
        this.error = error;
    }
}
