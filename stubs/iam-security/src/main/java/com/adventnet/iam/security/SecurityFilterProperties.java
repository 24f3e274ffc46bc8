/*
 * Compile-only stand-in for the security framework class of the same name, which no registry
 * serves. The app takes it with scope provided, so it is never on the run-time class path.
 */
package com.adventnet.iam.security;

public class SecurityFilterProperties {

    /** No filter configuration is loaded. */
    public static SecurityFilterProperties getInstance(String context) {
        return null;
    }

    public static String getServiceName() {
        return null;
    }

    public URLRule getURLRule(String path) {
        return null;
    }
}
