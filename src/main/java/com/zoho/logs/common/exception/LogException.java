/*
 * Every constructor leads into the four-argument one, which passes the flag to Exception inverted
 * as writableStackTrace, so a truncated exception doesn't fill in its stack trace. Constructors
 * without the flag take it from the ErrorCode's isTruncateTrace, and those without a message use
 * the cause's toString. The getters forward to the ErrorCode. LogErrorCodes is this library's own
 * set of codes, each with the short code L and an HTTP status.
 */
package com.zoho.logs.common.exception;

import com.zoho.logs.common.util.http.HTTPConstants;

/**
 * Base exception of the log library. It carries an ErrorCode; when the trace is truncated, no
 * stack trace is recorded.
 */
public class LogException extends Exception implements ExceptionInterface {

    private final ErrorCode errorCode;

    public LogException(ErrorCode errCode, String message) {
        this(errCode, message, null, errCode.isTruncateTrace());
    }

    public LogException(ErrorCode errCode, String message, boolean isTruncated) {
        this(errCode, message, null, isTruncated);
    }

    public LogException(ErrorCode errCode, String message, Throwable cause) {
        this(errCode, message, cause, errCode.isTruncateTrace());
    }

    public LogException(ErrorCode errCode, String message, Throwable cause, boolean isTruncated) {
        // Suppression stays enabled; only the stack trace depends on isTruncated.
        super(message, cause, true, !isTruncated);
        this.errorCode = errCode;
    }

    public LogException(ErrorCode errCode, Throwable cause) {
        // A null cause leaves the message null instead of throwing.
        this(errCode, cause == null ? null : cause.toString(), cause, errCode.isTruncateTrace());
    }

    public LogException(ErrorCode errCode, Throwable cause, boolean isTruncated) {
        this(errCode, cause == null ? null : cause.toString(), cause, isTruncated);
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Deprecated
    @Override
    public int getErrorCodeAsInt() {
        return errorCode.getErrorCode();
    }

    @Override
    public HTTPConstants.HttpStatusCode getStatusCode() {
        return errorCode.getStatusCode();
    }

    @Override
    public int getStatusCodeAsInt() {
        return errorCode.getStatusCode().getStatusCode();
    }

    @Override
    public String getErrorCodeAsString() {
        return errorCode.getErrorCodeAsString();
    }

    public enum LogErrorCodes implements ErrorCode {
        ERROR(1),
        INVALID_PATH(2, HTTPConstants.HttpStatusCode.BAD_REQUEST),
        INVALID_IP_ADDRESS(3, HTTPConstants.HttpStatusCode.BAD_REQUEST),
        UNKNOWN_IP_TYPE(4, HTTPConstants.HttpStatusCode.BAD_REQUEST),
        INVALID_SUBNET(5, HTTPConstants.HttpStatusCode.BAD_REQUEST),
        OAUTH_ACCESS_DENIED(6, HTTPConstants.HttpStatusCode.UNAUTHORIZED),
        OUT_OF_MEMORY_ERROR(7),
        ;

        private static final String SHORT_CODE = "L";
        private final int errorCode;
        private final HTTPConstants.HttpStatusCode statusCode;

        /**
         * Codes given without a status take NEUTRAL_STATUS_CODE.
         */
        LogErrorCodes(int errorcode) {
            this(errorcode, HTTPConstants.HttpStatusCode.NEUTRAL_STATUS_CODE);
        }

        LogErrorCodes(int errorcode, HTTPConstants.HttpStatusCode statusCode) {
            this.errorCode = errorcode;
            this.statusCode = statusCode;
            // Each constant is passed to ErrorCodeRegistry as the enum loads.
            ErrorCodeRegistry.registerErrorCode(this);
        }

        @Override
        public String getDescription() {
            return this.name();
        }

        @Override
        public int getErrorCode() {
            return this.errorCode;
        }

        @Override
        public String getErrorCodeAsString() {
            // e.g. INVALID_SUBNET gives "L5".
            return SHORT_CODE + this.errorCode;
        }

        @Override
        public String getShortCode() {
            return SHORT_CODE;
        }

        @Override
        public boolean isTruncateTrace() {
            // False for every constant here, so these codes keep their stack traces unless a
            // constructor is passed true.
            return false;
        }

        @Override
        public HTTPConstants.HttpStatusCode getStatusCode() {
            return this.statusCode;
        }
    }
}
