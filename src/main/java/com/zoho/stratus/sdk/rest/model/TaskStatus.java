/*
 * Enum with three values: a task is pending, has succeeded, or has failed.
 */
package com.zoho.stratus.sdk.rest.model;

public enum TaskStatus {
    PENDING,
    SUCCESS,
    FAILED
}
