package com.zoho.stratus.sdk.rest.model;

/**
 * <p>
 * Specify parameters to sort object list.
 * </p>
 */

public enum SortBy {

    /**
     * No sorting
     */
    none,

    /**
     * Sort by key
     */
    key,

    /**
     * Sort by modified time
     */
    modified,

    /**
     * Sort by deleted time
     */
    deleted,

    /**
     * Sort by created time
     */
    created,

    /**
     Sort by size
     */
    size
}
