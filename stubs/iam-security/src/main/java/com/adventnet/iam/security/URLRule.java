/*
 * Compile-only stand-in for the security framework class of the same name, which no registry
 * serves. The app takes it with scope provided, so it is never on the run-time class path.
 */
package com.adventnet.iam.security;

public class URLRule {

    public ActionRule getActionRule(String method, String operation) {
        return null;
    }
}
