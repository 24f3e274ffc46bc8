package com.zoho.stratus.sdk.rest.model;

/**
 * Has no instance state or methods; its only member is a private constant.
 */
public class ResponseMetadata {
    private static final String UNKNOWN = "UNKNOWN";

}
