/*
 * Policy categories; toString gives the constant name, such as ACCESS_POLICY.
 */
package com.zoho.log360.casb.crps.entities;

public enum PolicyType {

    ACCESS_POLICY,
    SESSION_POLICY;

    @Override
    public String toString() {
        return name();
    }
}
