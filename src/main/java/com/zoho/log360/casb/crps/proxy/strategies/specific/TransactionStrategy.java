/*
 * Callbacks across one proxied exchange. Two factories build a ProxyRequest from a Netty
 * HttpRequest and TransactionData from that request. The remaining void methods report a received
 * response, upload and download byte deltas, a sent response, and a cookie step on a response.
 */
package com.zoho.log360.casb.crps.proxy.strategies.specific;

import com.zoho.log360.casb.crps.proxy.connection.TransactionData;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

public interface TransactionStrategy {
  public ProxyRequest createProxyRequest(HttpRequest httpRequest, ChannelHandlerContext clientCtx,
      boolean https);

  public TransactionData createTransactionData(ProxyRequest proxyRequest,
      ChannelHandlerContext clientCtx);

  public void responseReceived(ProxyResponse proxyResponse);

  public void bandwidthCaptured(TransactionData transactionData, long uploadDelta,
      long downloadDelta);

  public void responseSent(TransactionData transactionData);

  public void setGlobalCookie(TransactionData transactionData, ProxyResponse response);
}
