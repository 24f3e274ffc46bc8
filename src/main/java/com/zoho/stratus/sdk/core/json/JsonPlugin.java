package com.zoho.stratus.sdk.core.json;

/**
 * Found through java.util.ServiceLoader: makes the client's JSON processor.
 */
public interface JsonPlugin {

    Json newInstance();
}
