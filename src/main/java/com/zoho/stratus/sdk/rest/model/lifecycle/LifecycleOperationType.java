/*
 * Lists the two lifecycle actions, each paired with an int code read through getType.
 */
package com.zoho.stratus.sdk.rest.model.lifecycle;

public enum LifecycleOperationType {
   TRANSITION(0),
   EXPIRATION(1);

    private final int type;
    LifecycleOperationType(int type) {
       this.type= type;
    }

    public int getType() {
        return type;
    }
}
