/*
 * Enumerates the three request kinds a ProxyRequest can be tagged with.
 */
package com.zoho.log360.casb.crps.proxy.http;

public enum RequestType {

    INIT_PROXY, ROUTE, PROXY
}
