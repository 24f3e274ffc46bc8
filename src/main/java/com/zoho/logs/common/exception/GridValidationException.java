/*
 * Exception for grid, cluster and node validation failures, whose constructors accept only
 * GridErrorCodes, so each such error carries one of those constants. Each constant pairs a number
 * with an HTTP status, registers itself with ErrorCodeRegistry while the enum initializes, and
 * reports itself under the prefix G, for example G1103 for NODE_NOT_FOUND. The message, cause and
 * isTruncated flag are passed unchanged to LogException.
 */
package com.zoho.logs.common.exception;

import com.zoho.logs.common.util.http.HTTPConstants;

public class GridValidationException extends LogException
{
    /**
     * Unlike CorrelationErrorCodes, trace truncation defaults to false here, both in the field
     * initializer and in the constructors that omit it.
     */
    public enum GridErrorCodes implements ErrorCode {
        CLUSTER_BUILD_NOT_ALLOWED(1101, HTTPConstants.HttpStatusCode.CONFLICT),
        NODE_BUILD_NOT_ALLOWED(1102, HTTPConstants.HttpStatusCode.CONFLICT),
        NODE_NOT_FOUND(1103, HTTPConstants.HttpStatusCode.NOT_FOUND) ,
        CLUSTER_NOT_FOUND(1104, HTTPConstants.HttpStatusCode.NOT_FOUND),
        INVALID_ES_CLUSTER(1105, HTTPConstants.HttpStatusCode.BAD_REQUEST),
        ES_CLUSTER_NOT_SPECIFIED(1106, HTTPConstants.HttpStatusCode.BAD_REQUEST),
        NO_NODES_FOUND_IN_CLUSTER(1107, HTTPConstants.HttpStatusCode.NOT_FOUND),
        INVALID_CURRENT_PASSWORD(1108, HTTPConstants.HttpStatusCode.UNAUTHORIZED),
        FILE_NOT_PRESENT_FOR_SCP(1110, HTTPConstants.HttpStatusCode.NOT_FOUND),
        CLUSTER_CHILD_ENTRY_ALREADY_EXISTS(1111, HTTPConstants.HttpStatusCode.CONFLICT),
        INVALID_DATACENTER_NAME(1112, HTTPConstants.HttpStatusCode.BAD_REQUEST),
        NOT_ZAC_IP(1116, HTTPConstants.HttpStatusCode.FORBIDDEN),
        FILE_NOT_PRESENT(1118, HTTPConstants.HttpStatusCode.NOT_FOUND),
        INVALID_COMMAND(1120, HTTPConstants.HttpStatusCode.BAD_REQUEST),
        CLUSTER_ALREADY_CONFIGURED_FOR_DC(1122, HTTPConstants.HttpStatusCode.CONFLICT),
        UNAUTHORIZED_DIR_ACCESS(1123, HTTPConstants.HttpStatusCode.UNAUTHORIZED),
        DOMAIN_IP_MISMATCH(1124, HTTPConstants.HttpStatusCode.BAD_REQUEST),
        /**
         * This constant and the three after it are the only ones passing true for trace
         * truncation; all the others take false through the two-argument constructor.
         */
        UNKNOWN_GRID_USER(6003, HTTPConstants.HttpStatusCode.UNAUTHORIZED, true),
        UNKNOWN_ZAC_CLUSTER(6005, HTTPConstants.HttpStatusCode.NOT_FOUND, true),
        ZAC_ID_NOT_AVAILABLE(6007, HTTPConstants.HttpStatusCode.NOT_FOUND, true),
        USER_NOT_AUTHORIZED_TO_ACCESS_CLUSTER(6009, HTTPConstants.HttpStatusCode.UNAUTHORIZED, true),
        EMPTY_RESULT(6019, HTTPConstants.HttpStatusCode.NOT_FOUND),
        DUPLICATE_ZAC_CLUSTER(6021, HTTPConstants.HttpStatusCode.CONFLICT),
        DUPLICATE_GRID_USER(6023, HTTPConstants.HttpStatusCode.CONFLICT),
        INVALID_ZAC_CLUSTER(6025, HTTPConstants.HttpStatusCode.FORBIDDEN),
        INVALID_ZAC_COMPONENT(6027, HTTPConstants.HttpStatusCode.FORBIDDEN),
        INVALID_ZAC_GROUP(6028, HTTPConstants.HttpStatusCode.FORBIDDEN),
        /**
         * The numbers run 1101 to 1124, 1703 to 1707 and 6003 to 6028, with gaps. Because the
         * registry keys on the number alone, none may match a number of any other registered enum,
         * or both constants are reported as duplicates.
         */
        NODE_YET_TO_JOIN(1703, HTTPConstants.HttpStatusCode.SERVICE_UNAVAILABLE),
        UNSUPPORTED_OPERATION(1706, HTTPConstants.HttpStatusCode.METHOD_NOT_ALLOWED),
        UNABLE_TO_GENERATE_CERTIFICATES_FOR_ES(1707, HTTPConstants.HttpStatusCode.SERVICE_UNAVAILABLE),

        ;

        private static final String SHORT_CODE = "G";
        private final int errorCode;
        private HTTPConstants.HttpStatusCode statusCode;
        private boolean isTruncateTrace = false;
        GridErrorCodes(int errorcode) {
            this(errorcode, HTTPConstants.HttpStatusCode.NEUTRAL_STATUS_CODE, false);
        }

        GridErrorCodes(int errorcode, boolean isTruncateTrace) {
            this(errorcode, HTTPConstants.HttpStatusCode.NEUTRAL_STATUS_CODE, isTruncateTrace);
        }

        GridErrorCodes(int errorcode, HTTPConstants.HttpStatusCode statusCode) {
            this(errorcode, statusCode, false);
        }

        /**
         * The three shorter constructors end up here; registration comes last so the constant's
         * fields are set before the registry reads them.
         */
        GridErrorCodes(int errorcode, HTTPConstants.HttpStatusCode statusCode, boolean isTruncateTrace) {
            errorCode = errorcode;
            this.isTruncateTrace = isTruncateTrace;
            this.statusCode = statusCode;
            ErrorCodeRegistry.registerErrorCode(this);
        }

        public String getDescription() {
            return this.name();
        }

        public int getErrorCode() {
            return this.errorCode;
        }

        /**
         * Concatenates the prefix and the number, so UNKNOWN_GRID_USER gives G6003.
         */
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

    /**
     * The overloads differ only in which of message, cause and isTruncated they pass on to the
     * matching LogException constructor.
     */
    public GridValidationException(GridErrorCodes errCode, String message) {
        super(errCode, message);
    }

    public GridValidationException(GridErrorCodes errCode, String message, boolean isTruncated) {
        super(errCode, message, isTruncated);
    }

    public GridValidationException(GridErrorCodes errCode, String message, Throwable cause) {
        super(errCode, message, cause);
    }

    public GridValidationException(GridErrorCodes errCode, String message, Throwable cause, boolean isTruncated) {
        super(errCode, message, cause, isTruncated);
    }

    public GridValidationException(GridErrorCodes errCode, Throwable cause) {
        super(errCode, cause);
    }

    public GridValidationException(GridErrorCodes errCode, Throwable cause, boolean isTruncated) {
        super(errCode, cause, isTruncated);
    }
}
