/*
 * Unchecked IllegalArgumentException subtype that carries only a message, for a rejected object
 * name.
 */
package com.zoho.stratus.sdk.rest.exceptions;

public class IllegalObjectNameException extends IllegalArgumentException {

    public IllegalObjectNameException(String message) {
        super(message);
    }
}
