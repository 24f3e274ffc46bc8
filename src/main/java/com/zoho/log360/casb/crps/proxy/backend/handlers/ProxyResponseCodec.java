/*
 * Sits between the HTTP/2 frame codec and the response handlers. Outgoing ProxyRequests are
 * unwrapped to their HttpRequest, and incoming HttpResponse heads are wrapped in a ProxyResponse
 * tied to the connection's current transaction. Both directions are logged at debug.
 */
package com.zoho.log360.casb.crps.proxy.backend.handlers;

import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.util.ReferenceCountUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Encodes ProxyRequest and decodes HttpResponse messages into ProxyResponse / its subclass.
* */

public class ProxyResponseCodec extends MessageToMessageCodec<HttpResponse, ProxyRequest> {
    private static final Logger txnInLog = LoggerFactory.getLogger("TRANSACTIONS_IN");
    private static final Logger txnOutLog = LoggerFactory.getLogger("TRANSACTIONS_OUT");
    private final ConnectionContext connectionCtx;

    @Override
    protected void decode(ChannelHandlerContext ctx, HttpResponse httpResponse, List<Object> out) throws Exception {
        ProxyResponse proxyResponse = new ProxyResponse(httpResponse, connectionCtx.transactionCtx());
        out.add(proxyResponse);
        // The log line is the request URI joined directly to the response's string form.
        txnInLog.debug("{}", proxyResponse.ctx().proxyRequest().uri() + proxyResponse.response());

        // The codec releases the decoded input after decode returns, so this retain keeps the
        // response alive inside its ProxyResponse wrapper.
        ReferenceCountUtil.retain(httpResponse);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ProxyRequest proxyRequest, List<Object> out) throws Exception {
        // Only the inner HttpRequest goes down toward the frame codec; the ProxyRequest wrapper is
        // not passed on.
        out.add(proxyRequest.request());
        txnOutLog.debug("{}", proxyRequest.request());
    }

    public ProxyResponseCodec(ConnectionContext connectionCtx) {
        this.connectionCtx = connectionCtx;
    }
}
