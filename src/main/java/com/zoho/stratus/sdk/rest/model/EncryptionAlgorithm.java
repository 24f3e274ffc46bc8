/*
 * Enumerates one encryption algorithm, AES256, whose string getType() returns.
 */
package com.zoho.stratus.sdk.rest.model;

public enum EncryptionAlgorithm {

    AES256("AES256");

    private final String value;

    EncryptionAlgorithm(String value) {
        this.value = value;
    }

    public String getType() {
        return value;
    }
}
