package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.JsonPojo;

/**
 * The state of an import task. Its JSON fields are kept as they come, by name.
 */
public class ImportStatus extends JsonFields implements JsonPojo {
}
