/*
 * Groups the content inspectors for one message type, typed by the same pair as ContentInspector.
 */
package com.zoho.log360.casb.crps.inspectors;

import com.zoho.log360.casb.crps.proxy.http.FullProxyMessage;
import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;

import java.util.List;

public record Inspectors<U extends ProxyMessage, V extends FullProxyMessage>(
        List<ContentInspector<U, V>> contentInspectors
) {}
