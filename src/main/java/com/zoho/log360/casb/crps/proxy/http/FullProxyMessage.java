/*
 * Marker type shared by the full-body proxy request and response wrappers.
 */
package com.zoho.log360.casb.crps.proxy.http;

public interface FullProxyMessage extends ProxyMessage {

}
