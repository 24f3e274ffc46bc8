package com.zoho.stratus.sdk.rest.model;

/**
 * Whom an IAM principal names: every user, or the users listed per organization.
 */
public enum IAMUserType {
    All,
    Defined
}
