/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests;

/** A transport failure: the request could not be sent or its response not read. */
public class RequestsException extends RuntimeException {

    public RequestsException(String message, Throwable cause) {
        super(message, cause);
    }
}
