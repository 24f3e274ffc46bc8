/*
 * Status of a zip extraction task, read from the JSON status string; Enum.valueOf needs an exact
 * constant name, and throws on unknown or null input.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.core.JsonPojo;

public final class ZipExtractStatus implements JsonPojo {

	private final TaskStatus status;

    public ZipExtractStatus(@JsonProperty(value = "status") String status) {
        this.status = TaskStatus.valueOf(status);
    }

    public TaskStatus getStatus() {
        return status;
    }

}
