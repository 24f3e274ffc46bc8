/*
 * Accessors an exception exposes for its error code, as object, int or string, and its HTTP
 * status, as enum or int.
 */
package com.zoho.logs.common.exception;

import com.zoho.logs.common.util.http.HTTPConstants;

public interface ExceptionInterface
{
    public ErrorCode getErrorCode();

    @Deprecated
    public int getErrorCodeAsInt();

    public HTTPConstants.HttpStatusCode getStatusCode();

    public int getStatusCodeAsInt();
    
    public String getErrorCodeAsString();
}
