/*
 * Contract for error enums: numeric code, prefix, combined string, description, HTTP status and
 * trace-truncation flag.
 */
package com.zoho.logs.common.exception;

import com.zoho.logs.common.util.http.HTTPConstants;

public interface ErrorCode {
    boolean isTruncateTrace();

    @Deprecated
    int getErrorCode();

    String getDescription();

    String getShortCode();

    String getErrorCodeAsString();

    HTTPConstants.HttpStatusCode getStatusCode();
}
