/*
 * Compile-only stand-in for the security framework class of the same name, which no registry
 * serves. The app takes it with scope provided, so it is never on the run-time class path.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityRequestWrapper {

    public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
        throw new UnsupportedOperationException("security framework not available");
    }

    public ActionRule getURLActionRule() {
        return null;
    }
}
