/*
 * Lists the two rule states, each paired with an int code returned by getStatus.
 */
package com.zoho.stratus.sdk.rest.model.lifecycle;

public enum LifecycleStatus {
    DISABLE(0),
    ENABLE(1);

    private final int status;

    LifecycleStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
