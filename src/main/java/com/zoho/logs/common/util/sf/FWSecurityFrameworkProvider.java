/*
 * Decides whether a call to a URI and method needs an ISC signature, using the URL rule for the
 * path in the ROOT security filter configuration. The method's action rule must be internal and
 * scoped either to this provider's service or to "all". A missing configuration, URL rule, action
 * rule or scope list gives false.
 */
package com.zoho.logs.common.util.sf;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.URLRule;

import java.net.URI;
import java.util.List;

/**
 * Security Framework based Provider implementation for services from FW/Logs like 
 * Logs, Queue, Assets
 *
 */
class FWSecurityFrameworkProvider extends SecurityFrameworkProvider {

    /**
     * Name matched against each rule's scoped services list.
     */
    private String serviceName;
    public FWSecurityFrameworkProvider (String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public boolean needISCSignature(URI uri, String method) {
        URLRule urlRule = getURLRule(uri);
        if (urlRule == null) {
            return false;
        }
        ActionRule rule = urlRule.getActionRule(method, null);
        if (rule == null) {
            return false;
        }
        List<String> scopedServices = rule.getScopedServices();
        if (scopedServices == null) {
            return false;
        }
        // Example: a rule scoped to ["all"] that is internal returns true for any service name.
        return rule.isInternal() && (scopedServices.contains(this.serviceName) || scopedServices.contains("all"));
    }

    private static URLRule getURLRule(URI url) {
        SecurityFilterProperties securityFilterConfig = SecurityFilterProperties.getInstance("ROOT");
        if(securityFilterConfig == null) {
            return null;
        }
        // Lookup uses only the path, so query string and host play no part.
        URLRule urlRule = securityFilterConfig.getURLRule(url.getPath());
        return urlRule;
    }
}
