package com.zoho.log360.casb.crps.saml.validator;

/**
 * Exception thrown when a SAML document is received without a digital signature.
 */
public class NoSignatureException extends RuntimeException {
    /**
     * Creates a new NoSignatureException with the specified detail message.
     *
     * @param message the error message describing the signature absence
     */
    public NoSignatureException(String message) {
        super(message);
    }
}
