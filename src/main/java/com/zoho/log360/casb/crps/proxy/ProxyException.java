/*
 * An unchecked exception that carries the HTTP status the proxy should answer with, fixed at
 * construction. Callers give a Netty status directly or take it from an ErrorCode. When wrapping
 * another throwable, the status is copied from a wrapped ProxyException, so an inner status
 * survives re-wrapping. Any other cause falls back to 500 through SERVER_ERROR.
 */
package com.zoho.log360.casb.crps.proxy;

import io.netty.handler.codec.http.HttpResponseStatus;

public class ProxyException extends RuntimeException
{
    private final HttpResponseStatus status;

    public ProxyException(final HttpResponseStatus status, final String message)
    {
        super(message);
        this.status = status;
    }
    public ProxyException(final ErrorCode errorCode, Throwable cause)
    {
        super(cause.getMessage(), cause);
        this.status = errorCode.status();
    }
    public ProxyException(final ErrorCode errorCode, String message, Throwable cause)
    {
        super(message, cause);
        this.status = errorCode.status();
    }
    public ProxyException(String string, final Throwable cause)
    {
        super(string, cause);
        // Only the direct cause is checked. Because a wrapped ProxyException already holds its
        // resolved status, chaining this constructor keeps that status.
        if (cause instanceof ProxyException proxyException)
            this.status = proxyException.status();
        else
            this.status = ErrorCode.SERVER_ERROR.status();
    }
    public ProxyException(final ErrorCode errorCode, final String message)
    {
        super(message);
        this.status = errorCode.status();
    }
    public ProxyException(final Throwable throwable) {
        // Keeps only the message and does not chain the throwable as cause, so its stack trace is
        // not attached.
        super(throwable.getMessage());
        if (throwable instanceof ProxyException proxyException)
            this.status = proxyException.status();
        else
            this.status = ErrorCode.SERVER_ERROR.status();
    }
    
    public HttpResponseStatus status()
    {
        return this.status;
    }

    public enum ErrorCode
    {
        SERVER_ERROR(HttpResponseStatus.INTERNAL_SERVER_ERROR),
        BAD_REQUEST(HttpResponseStatus.BAD_REQUEST),
        /**
         * Validation failures answer 403 Forbidden, not 400.
         */
        VALIDATION_ERROR(HttpResponseStatus.FORBIDDEN);

        private final HttpResponseStatus status;

        ErrorCode(final HttpResponseStatus status)
        {
            this.status = status;
        }
        public HttpResponseStatus status()
        {
            return this.status;
        }
    }
}
