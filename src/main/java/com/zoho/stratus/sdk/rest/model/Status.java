/*
 * Maps status text to one of three constants, with unknown as the fallback for anything
 * unrecognised.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.utils.Strings;

public enum Status {
    unknown,
    enabled,
    disabled;

    /**
     * Matching is exact and case-sensitive: "enabled" gives enabled, while "Enabled", null or ""
     * all give unknown.
     */
    public static Status byName(String statusStr) {
        if (Strings.isEmpty(statusStr))
            return unknown;
        switch (statusStr) {
            case "enabled":
                return enabled;
            case "disabled":
                return disabled;
            default:
                return unknown;
        }
    }

}
