/*
 * Wraps each aggregated FullHttpRequest, together with the transaction's current proxy request,
 * into a FullProxyRequest. It then stores a transaction context carrying that request on the
 * connection and passes the request downstream.
 */
package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.connection.TransactionContext;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.util.ReferenceCountUtil;

import java.util.List;

/**
 * Decodes Full HTTP request in composite form to FullProxyRequest
 * 
 */
public class AggregatedProxyRequestDecoder extends MessageToMessageDecoder<FullHttpRequest>  {

    private final ConnectionContext connectionCtx;

    public AggregatedProxyRequestDecoder(ConnectionContext connectionCtx) {
        this.connectionCtx = connectionCtx;
    }
    
    @Override
    protected void decode(ChannelHandlerContext ctx, FullHttpRequest fullHttpRequest, List<Object> out) throws Exception {
        FullProxyRequest fullProxyRequest = new FullProxyRequest(connectionCtx.transactionCtx().proxyRequest(), fullHttpRequest);

        // The context returned by withProxyRequest is put back on the connection and linked to the
        // request, so later handlers reading connectionCtx.transactionCtx() see the aggregated
        // request.
        TransactionContext newTransactionCtx = connectionCtx.transactionCtx().withProxyRequest(fullProxyRequest);
        connectionCtx.transactionCtx(newTransactionCtx);
        fullProxyRequest.ctx(newTransactionCtx);

        out.add(fullProxyRequest);
        // MessageToMessageDecoder releases the input after decode returns, so this retain keeps
        // the FullHttpRequest held by the FullProxyRequest alive.
        ReferenceCountUtil.retain(fullHttpRequest);
    }

}
