package com.zoho.stratus.sdk.rest.model;

/**
 * How content is compressed; sent as its value.
 */
public enum CompressionType {
    GZIP("gzip"),
    ZIP("zip");

    private final String value;

    CompressionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
