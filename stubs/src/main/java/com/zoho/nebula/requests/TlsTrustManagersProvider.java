/*
 * Stand-in for the HTTP client library com.zoho.nebula.requests, which no registry serves:
 * only the members the object-storage SDK and the program call; the HTTP work is done by OkHttp.
 */
package com.zoho.nebula.requests;

import javax.net.ssl.TrustManager;

/** Supplies the trust managers that check server certificates. */
@FunctionalInterface
public interface TlsTrustManagersProvider {

    TrustManager[] trustManagers();
}
