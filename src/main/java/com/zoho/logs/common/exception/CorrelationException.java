/*
 * Exception for correlation failures that hands a CorrelationErrorCodes constant and a message to
 * LogException. Each constant registers itself with ErrorCodeRegistry while the enum initializes,
 * so the registry sees both codes as soon as this enum is first used.
 */
package com.zoho.logs.common.exception;

import com.zoho.logs.common.util.http.HTTPConstants;

public class CorrelationException extends LogException{

    public CorrelationException(ErrorCode errCode, String message) {
        super(errCode, message);
    }

    /**
     * Codes 800 and 801 use the prefix CRE, giving the strings CRE800 and CRE801; both take the
     * neutral HTTP status and have trace truncation on.
     */
    public enum CorrelationErrorCodes implements ErrorCode {
        LOGTYPES_NOT_CONFIGURED(800),
        INVALID_SNAPSHOT_ARRAY_POSITION(801),

        ;

        private static final String SHORT_CODE = "CRE";
        private final int errorCode;
        private boolean isTruncateTrace = true;
        private HTTPConstants.HttpStatusCode statusCode;
        CorrelationErrorCodes(int errorcode) {
            this(errorcode, HTTPConstants.HttpStatusCode.NEUTRAL_STATUS_CODE, true);
        }

        CorrelationErrorCodes(int errorcode, boolean isTruncateTrace) {
            this(errorcode, HTTPConstants.HttpStatusCode.NEUTRAL_STATUS_CODE, isTruncateTrace);
        }

        CorrelationErrorCodes(int errorcode, HTTPConstants.HttpStatusCode statusCode) {
            this(errorcode, statusCode, true);
        }

        /**
         * Every shorter constructor delegates here, so registration runs once per constant, and
         * the field initializer for isTruncateTrace is always overwritten.
         */
        CorrelationErrorCodes(int errorcode, HTTPConstants.HttpStatusCode statusCode, boolean isTruncateTrace) {
            errorCode = errorcode;
            this.isTruncateTrace = isTruncateTrace;
            this.statusCode = statusCode;

            // Register the error code
            ErrorCodeRegistry.registerErrorCode(this);
        }

        public String getDescription() {
            return this.name();
        }

        public int getErrorCode() {
            return this.errorCode;
        }

        public String getErrorCodeAsString() {
            return SHORT_CODE + this.errorCode;
        }

        @Override
        public String getShortCode() {
            return SHORT_CODE;
        }

        @Override
        public boolean isTruncateTrace() {
            return this.isTruncateTrace;
        }

        @Override
        public HTTPConstants.HttpStatusCode getStatusCode() {
            return this.statusCode;
        }
    }
}
