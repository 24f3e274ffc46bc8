/*
 * Immutable JSON-mapped value holding one task id, which Jackson fills from the task_id property
 * through the annotated constructor.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.core.JsonPojo;

public class ZipExtractTask implements JsonPojo {

    private final String taskId;

    public ZipExtractTask(@JsonProperty("task_id") String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
