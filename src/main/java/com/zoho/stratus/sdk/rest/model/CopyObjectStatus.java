/*
 * Holds the status reported for a copy task; Jackson creates it through the constructor, which
 * converts the status text to TaskStatus once at creation.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.core.JsonPojo;

public class CopyObjectStatus implements JsonPojo {
    private final TaskStatus status;

    public CopyObjectStatus(@JsonProperty("status") String status) {
        this.status = TaskStatus.valueOf(status);
    }

    public TaskStatus getStatus() {
        return this.status;
    }
}
