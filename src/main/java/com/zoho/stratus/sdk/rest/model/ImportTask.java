package com.zoho.stratus.sdk.rest.model;

/**
 * An import task the service started. Its JSON fields are kept as they come, by name.
 */
public class ImportTask extends JsonFields {
}
