/*
 * Handlers receive payloads wrapped in Log360Request. Its constructor throws
 * IllegalArgumentException when iscsignature is null or fails ISCManager.verifySignature, so such
 * a request is never built.
 */
package com.zoho.log360.casb.crps.entities;

import com.zoho.log360.casb.crps.auth.ISCManager;

public interface Log360UpdateActions <T>{
    void updateRequest(Log360Request<T> request);
    record Log360Request<T>(String iscsignature, T payload){
        public Log360Request {
            if (iscsignature == null) {
                throw new IllegalArgumentException("ISC signature is required");
            } else if (!ISCManager.verifySignature(iscsignature)) {
                throw new IllegalArgumentException("Invalid ISC signature");
            }
        }
    }
}
