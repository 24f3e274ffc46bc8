/*
 * Compile-only stand-in for the security framework class of the same name, which no registry
 * serves. The app takes it with scope provided, so it is never on the run-time class path.
 */
package com.adventnet.iam.security;

import java.util.List;

public class ActionRule {

    public List<String> getScopedServices() {
        return null;
    }

    public boolean isInternal() {
        return false;
    }

    public boolean isISCSystemAuthRequired() {
        return false;
    }

    public boolean isDCSystemAuthRequired() {
        return false;
    }
}
