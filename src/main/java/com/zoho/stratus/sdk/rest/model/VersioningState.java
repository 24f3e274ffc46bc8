package com.zoho.stratus.sdk.rest.model;

/**
 * The constant names are lowercase, so name() and valueOf() use exactly these spellings.
 */
public enum VersioningState {

    /** Enables the versioning for the bucket. */
    enabled,

    /** Disables the versioning for the bucket. */
    disabled,

    /** Suspended the versioning for the bucket. */
   suspended
}
