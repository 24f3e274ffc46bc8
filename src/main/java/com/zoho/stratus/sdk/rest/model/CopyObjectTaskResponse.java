/*
 * Wraps the task id from a copy response; a null task_id, or one that Strings.notEmpty rejects,
 * marks the copy as sync, and CopyObjectStatusRequest refuses to build for such a task.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.utils.Strings;

public class CopyObjectTaskResponse {
    private final String taskId;
    private final boolean sync;

    public CopyObjectTaskResponse(@JsonProperty("task_id") String taskId) {
        this.taskId = taskId;
        this.sync = !Strings.notEmpty(taskId) || taskId == null;
    }

    public String getTaskId() {
        return this.taskId;
    }

    public boolean isSync() {
        return this.sync;
    }

}
