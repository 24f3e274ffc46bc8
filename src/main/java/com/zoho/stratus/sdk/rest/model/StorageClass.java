package com.zoho.stratus.sdk.rest.model;

/**
 * The storage class an object is kept in; sent by name.
 */
public enum StorageClass {
    STANDARD,
    ARCHIVE
}
