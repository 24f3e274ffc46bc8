package com.zoho.log360.casb.crps.proxy.http;

/**
 * Represents both {@link ProxyRequest} and {@link ProxyResponse}.
 */
public interface ProxyMessage {
}
