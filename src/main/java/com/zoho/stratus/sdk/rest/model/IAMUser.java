package com.zoho.stratus.sdk.rest.model;

/**
 * The IAM users a policy principal names.
 */
public abstract class IAMUser {

    public abstract IAMUserType getType();
}
