/*
 * Sort directions, with none, asc and desc spelled in lower case as written.
 */
package com.zoho.stratus.sdk.rest.model;

public enum OrderBy {
    none,
    asc,
    desc
}
