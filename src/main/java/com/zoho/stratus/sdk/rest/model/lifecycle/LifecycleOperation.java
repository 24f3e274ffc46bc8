/*
 * Describes the action a lifecycle rule takes, mapped by Jackson to type, retention_days and
 * storage_class, with null fields left out under NON_NULL.
 */
package com.zoho.stratus.sdk.rest.model.lifecycle;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.rest.model.StorageClass;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class LifecycleOperation {

    @JsonProperty("type")
    private LifecycleOperationType operationType;

    /**
     * A primitive is never null, so NON_NULL never drops it: an operation whose setRetentionDays
     * was never called still sends retention_days as -1.
     */
    @JsonProperty("retention_days")
    private int retentionDays = -1;

    @JsonProperty("storage_class")
    private StorageClass storageClass;

    public LifecycleOperationType getOperationType() {
        return operationType;
    }

    public int getRetentionDays() {
        return retentionDays;
    }

    public StorageClass getStorageClass() {
        return storageClass;
    }

    public LifecycleOperation setOperationType(LifecycleOperationType operationType) {
        this.operationType = operationType;
        return this;
    }

    public LifecycleOperation setRetentionDays(int retentionDays) {
        this.retentionDays = retentionDays;
        return this;
    }

    public LifecycleOperation setStorageClass(StorageClass storageClass) {
        this.storageClass = storageClass;
        return this;
    }
}
