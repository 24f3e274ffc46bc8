/*
 * Carries target URL, HTTP method name, headers and body bytes for TransformerClient.
 */
package com.zoho.log360.casb.crps.transformer.client;

import java.util.Map;

public record TransformerRequest(
    String targetUrl, String methodType, Map<String, String> headers, byte[] content) {}
