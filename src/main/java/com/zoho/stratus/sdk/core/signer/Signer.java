/*
 * Single-method contract: sign takes a request with its attributes and returns the request to
 * send.
 */
package com.zoho.stratus.sdk.core.signer;

import com.zoho.nebula.requests.Request;
import com.zoho.stratus.sdk.utils.Attributes;

@FunctionalInterface
public interface Signer {
    Request sign(Request request, Attributes attributes);
}
