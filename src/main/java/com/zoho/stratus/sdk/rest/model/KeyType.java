package com.zoho.stratus.sdk.rest.model;

/**
 * What a listed key is.
 */
public enum KeyType {
    file,
    folder
}
