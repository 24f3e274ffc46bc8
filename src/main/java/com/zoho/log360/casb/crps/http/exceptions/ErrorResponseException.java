/*
 * Carries an HTTP status as a ProxyException: both constructors hand the status and a formatted
 * message to the superclass and keep the status for status().
 */
package com.zoho.log360.casb.crps.http.exceptions;

import com.zoho.log360.casb.crps.proxy.ProxyException;

import io.netty.handler.codec.http.HttpResponseStatus;

public class ErrorResponseException extends ProxyException {

    private final HttpResponseStatus status;

    public ErrorResponseException(HttpResponseStatus status) {
        super(status,
                "Error occurred when fetching response (%s)".formatted(status));

        this.status = status;
    }

    /**
     * For example, status 502 with detail timeout gives: Error occurred when fetching response
     * (502 Bad Gateway): timeout.
     */
    public ErrorResponseException(HttpResponseStatus status, String message) {
        super(status,
                "Error occurred when fetching response (%s): %s".formatted(status, message));

        this.status = status;
    }

    @Override
    public HttpResponseStatus status() {
        return this.status;
    }

}
