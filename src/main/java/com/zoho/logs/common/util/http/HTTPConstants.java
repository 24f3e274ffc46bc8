package com.zoho.logs.common.util.http;

public class HTTPConstants {

    private HTTPConstants() {
        throw new UnsupportedOperationException("This is a constants class and cannot be instantiated");
    }

    /**
     * Status that an error code maps to. NEUTRAL_STATUS_CODE marks a code with no specific HTTP
     * status; it is reported as an internal error.
     */
    public enum HttpStatusCode {
        BAD_REQUEST(400),
        UNAUTHORIZED(401),
        FORBIDDEN(403),
        NOT_FOUND(404),
        METHOD_NOT_ALLOWED(405),
        CONFLICT(409),
        NEUTRAL_STATUS_CODE(500),
        SERVICE_UNAVAILABLE(503);

        private final int statusCode;

        HttpStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
