/*
 * Connects to the security framework for signing and for this service's name. It also finds which
 * service sent an incoming request from its ISC signature, read from the iscsignature parameter or
 * from a "SystemAuth " Authorization header. The matched URL action rule decides how the name is
 * read: through SecurityUtil when ISC system auth is required, or parsed from the signature text
 * when DC system auth is required. Any other case, or a request without a signature, gives null.
 */
package com.zoho.logs.common.util.sf;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.shaded.com.google.common.base.Splitter;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class SecurityFrameworkProvider extends SecurityFrameworkFactory.AbstractSecurityFrameworkProvider {

    public static final String DCMIGRATION_URL_PREFIX = "/dcmigration/";
    /**
     * Fixed set of three migration redirect paths, open to subclasses and the package.
     */
    protected static final Set<String> DCMIGRATION_REDIRECT_URLS;
    static {
        DCMIGRATION_REDIRECT_URLS = new HashSet<>();
        DCMIGRATION_REDIRECT_URLS.add("/customerDCDataMigrationRedirect.zl");
        DCMIGRATION_REDIRECT_URLS.add("/customerDCDataMigrationWithTransformRedirect.zl");
        DCMIGRATION_REDIRECT_URLS.add("/revertDCMigrationRedirect.zl");
    }

    @Override
    public String sign() throws Exception {
        return SecurityUtil.sign();
    }

    public String getServiceName() {
        return SecurityFilterProperties.getServiceName();
    }

    public static String getServiceFromISCSignature(HttpServletRequest request) {
        String iscSignature = getISCSignature(request);
        if (iscSignature == null) {
            return null;
        }

        String serviceName = null;

        SecurityRequestWrapper securityRequestWrapper = SecurityRequestWrapper.getInstance(request);
        ActionRule rule = securityRequestWrapper.getURLActionRule();
        if (rule.isISCSystemAuthRequired()) {
            serviceName = SecurityUtil.getServiceNameFromISCSignature(securityRequestWrapper);
        } else if (rule.isDCSystemAuthRequired()) {
            // Takes the text before the first '-' and returns its second '.'-separated segment, so
            // "a.svc.x-rest" gives "svc"; without a '.' the index lookup throws.
            serviceName = Splitter.on('-').split(iscSignature).iterator().next().split("\\.")[1];
        }

        return serviceName;
    }

    private static String getISCSignature(HttpServletRequest request) {
        String iscSignature = request.getParameter("iscsignature");
        // The parameter wins; the header is consulted only when the parameter is empty or null.
        if (StringUtil.isEmptyOrNull(iscSignature)) {
            String authHeader = request.getHeader("Authorization");
            if ((authHeader != null) && authHeader.startsWith("SystemAuth ")) {
                // The prefix match is case-sensitive and includes the trailing space; the rest of
                // the header is returned as the signature.
                iscSignature = authHeader.substring("SystemAuth ".length());
            }
        }
        return iscSignature;
    }
}
