/*
 * Stand-in for the PII detection library com.zlabs.pii, which no registry serves: its failure.
 */
package com.zlabs.pii;

public class PIIException extends Exception {

    public PIIException(String message) {
        super(message);
    }
}
