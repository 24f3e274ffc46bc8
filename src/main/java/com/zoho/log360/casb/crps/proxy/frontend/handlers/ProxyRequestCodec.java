/*
 * Converts between raw Netty HTTP objects and the proxy's request and response wrappers on the
 * frontend channel. Inbound HttpRequests become ProxyRequests built by the transaction strategy,
 * flagged with whether the SSL session is HTTPS. Outbound ProxyResponses are unwrapped back into
 * their HttpResponse.
 */
package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.proxy.ssl.SslSession;
import com.zoho.log360.casb.crps.proxy.strategies.specific.TransactionStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.util.ReferenceCountUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyRequestCodec extends MessageToMessageCodec<HttpRequest, ProxyResponse> {

    private static final Logger txnInLog = LoggerFactory.getLogger("TRANSACTIONS_IN");
    private static final Logger txnOutLog = LoggerFactory.getLogger("TRANSACTIONS_OUT");

    private final TransactionStrategy transactionStrategy;
    private final SslSession sslSession;

    @Override
    protected void decode(ChannelHandlerContext ctx, HttpRequest msg, List<Object> out) throws Exception {
        ProxyRequest proxyRequest = transactionStrategy.createProxyRequest(msg, ctx, sslSession.isHttps());
        // The raw request's URI is overwritten with the URI the strategy computed, so handlers
        // reading either the wrapper or the Netty request see the same URI.
        msg.setUri(proxyRequest.uri());
        out.add(proxyRequest);
        txnInLog.debug("{}", proxyRequest.request());
        // MessageToMessageCodec releases the decoded input once decode returns, so the request is
        // retained here to keep a reference-counted request alive inside the ProxyRequest that now
        // holds it.
        ReferenceCountUtil.retain(msg);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ProxyResponse msg, List<Object> out) throws Exception {
        HttpResponse response = msg.response();
        if(response instanceof FullHttpResponse fullHttpResponse){
            // A full response with neither Content-Length nor chunked Transfer-Encoding gets a
            // length taken from its readable bytes. For example, 512 readable bytes give
            // Content-Length: 512, which lets the client find the body's end. Responses that
            // already carry either header are left as they are.
            if(!HttpUtil.isContentLengthSet(fullHttpResponse) && !HttpUtil.isTransferEncodingChunked(fullHttpResponse)){
                HttpUtil.setContentLength(fullHttpResponse, fullHttpResponse.content().readableBytes());
            }
        }
        out.add(response);
        txnOutLog.debug("{}", msg.ctx().proxyRequest().uri()+response);
    }

    public ProxyRequestCodec(TransactionStrategy transactionStrategy, SslSession sslSession) {
        this.transactionStrategy = transactionStrategy;
        this.sslSession = sslSession;
    }
}
