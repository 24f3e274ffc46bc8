/*
 * Immutable bundle of one request/response exchange; Lombok adds a builder and with-methods that
 * return a changed copy rather than mutating.
 */
package com.zoho.log360.casb.crps.proxy.connection;

import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

import lombok.Builder;
import lombok.With;

@Builder
@With
public record TransactionContext(TransactionData transactionData, ProxyRequest proxyRequest, ProxyResponse proxyResponse) {}
