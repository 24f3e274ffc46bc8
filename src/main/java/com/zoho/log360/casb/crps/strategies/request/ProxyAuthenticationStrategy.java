/*
 * Reports for each request whether its org's license has expired, returning true only when the
 * controller says so. The org id comes from the session identity on the transaction data. The
 * instance token is read from the Hypermem cache under that id, and both values go to
 * CasbController. Missing data, a cache miss or any exception all give false, so the request is
 * never blocked on doubt.
 */
package com.zoho.log360.casb.crps.strategies.request;

import com.zoho.log360.casb.crps.cache.hypermem.HypermemClient;
import com.zoho.log360.casb.crps.controller.casb.CasbController;
import com.zoho.log360.casb.crps.proxy.connection.TransactionData;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.strategies.specific.AuthenticationStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request-level authentication strategy that checks if a tenant's license has expired.
 * The org's instance token is looked up in the cache and passed to the {@link CasbController};
 * any failure during the check lets the request through.
 */
public class ProxyAuthenticationStrategy implements AuthenticationStrategy {
    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");
    private static final HypermemClient HYPERMEM = HypermemClient.getInstance();

    private final CasbController casbController;

    @Override
    public Boolean executeForHeader(ProxyRequest proxyRequest) throws Exception {
        // True here means expired, and every uncertain case below maps to false.
        return isLicenseExpired(proxyRequest);
    }

    private boolean isLicenseExpired(ProxyRequest proxyRequest) {
        try {
            TransactionData transactionData = proxyRequest.ctx().transactionData();
            if (transactionData == null || transactionData.sessionIdentity() == null) {
                return false;
            }
            String orgId = transactionData.sessionIdentity().orgId();
            if (orgId == null) {
                return false;
            }
            // A cache miss for the org id skips the controller call entirely and ends in
            // orElse(false).
            return HYPERMEM.get(orgId, String.class)
                    .map(instanceToken -> {
                        try {
                            // Caught inside the lambda so a controller failure is logged with the
                            // org id, unlike the outer catch.
                            return casbController.isLicenseExpired(orgId, instanceToken);
                        } catch (Exception e) {
                            SERVER.warn("License check failed for orgId: {}, failing open", orgId, e);
                            return false;
                        }
                    })
                    .orElse(false);
        } catch (Exception e) {
            SERVER.warn("Failed to resolve session for license check, skipping", e);
            return false;
        }
    }
    public ProxyAuthenticationStrategy(CasbController casbController) {
        this.casbController = casbController;
    }
}
