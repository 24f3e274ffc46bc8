/*
 * Unchecked IllegalArgumentException subtype that carries only a message, for a rejected bucket
 * name.
 */
package com.zoho.stratus.sdk.rest.exceptions;

public class IllegalBucketNameException extends IllegalArgumentException {

    public IllegalBucketNameException(String message) {
        super(message);
    }

}
