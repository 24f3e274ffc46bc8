/*
 * Signer that ignores the attributes and returns the same request object it was given, so no
 * signing takes place.
 */
package com.zoho.stratus.sdk.core.signer;

import com.zoho.nebula.requests.Request;
import com.zoho.stratus.sdk.utils.Attributes;

public final class NoOpSigner implements Signer {
    @Override
    public Request sign(Request request, Attributes attributes) {
        return request;
    }
}
