/*
 * Holds the JSON result of a multi-object delete task: a task identifier plus per-object successes
 * and per-object failures. Jackson maps each field by its @JsonProperty name, so a field whose
 * JSON name differs from its Java name (for example "version" held in versionId) changes only in
 * the annotation, not in the accessors. Each list element is one of the nested Deleted or Error
 * types, and both name an object by key and version. The outer class only carries the two lists
 * and the task id.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DeleteObjectsTask {

    @JsonProperty("task_id")
    private String taskId;

    /**
     * NON_EMPTY makes Jackson leave "Deleted" out of serialized output when the list is null or
     * has no elements, so a task with no successes produces no empty array.
     */
    @JsonProperty("Deleted")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<Deleted> deletedObjects;

    /**
     * Inside this class the simple name Error resolves to the nested Error type below, not
     * java.lang.Error, because the member class shadows the java.lang name.
     */
    @JsonProperty("Error")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<Error> failedObjects;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public List<Deleted> getDeletedObjects() {
        return deletedObjects;
    }

    public void setDeletedObjects(List<Deleted> deletedObjects) {
        this.deletedObjects = deletedObjects;
    }

    public List<Error> getFailedObjects() {
        return failedObjects;
    }

    public void setFailedObjects(List<Error> failedObjects) {
        this.failedObjects = failedObjects;
    }

    /**
     * NON_NULL drops null string fields from output, but the primitive deleteMarker is always
     * written, as false when it was never set.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Deleted {

        @JsonProperty("key")
        private String key;

        @JsonProperty("version")
        private String versionId;

        @JsonProperty("deleteMarkerVersion")
        private String deleteMarkerVersion;

        @JsonProperty("deleteMarker")
        private boolean deleteMarker;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getVersionId() {
            return versionId;
        }

        public void setVersionId(String versionId) {
            this.versionId = versionId;
        }

        public String getDeleteMarkerVersion() {
            return deleteMarkerVersion;
        }

        public void setDeleteMarkerVersion(String deleteMarkerVersion) {
            this.deleteMarkerVersion = deleteMarkerVersion;
        }

        public boolean isDeleteMarker() {
            return deleteMarker;
        }

        public void setDeleteMarker(boolean deleteMarker) {
            this.deleteMarker = deleteMarker;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Error {

        @JsonProperty("key")
        private String key;

        @JsonProperty("version")
        private String versionId;

        @JsonProperty("code")
        private String code;

        @JsonProperty("message")
        private String message;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getVersionId() {
            return versionId;
        }

        public void setVersionId(String versionId) {
            this.versionId = versionId;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
