/*
 * A response holding one status, converted from the JSON status string through Status.byName when
 * Jackson calls the constructor.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.core.JsonPojo;

public final class ObjectsPreviewing implements JsonPojo {
    private final Status status;
    public ObjectsPreviewing(@JsonProperty("status") String statusStr) {
        this.status = Status.byName(statusStr);
    }

    public Status getStatus() {
        return status;
    }
}
