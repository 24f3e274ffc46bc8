/*
 * Turns each fully aggregated backend response into a FullProxyResponse bound to the connection's
 * current transaction and passes it down the pipeline, so later handlers receive the whole body in
 * one message.
 */
package com.zoho.log360.casb.crps.proxy.backend.handlers;

import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.ReferenceCountUtil;

import java.util.List;

/*
Wraps decoded full http messages into ProxyResponse / its subclass.
* */

public class AggregatedProxyResponseDecoder extends MessageToMessageDecoder<FullHttpResponse> {
    private final ConnectionContext connectionCtx;

    @Override
    protected void decode(ChannelHandlerContext ctx, FullHttpResponse response, List<Object> out) throws Exception {
        FullProxyResponse fullProxyResponse = new FullProxyResponse(response, connectionCtx.transactionCtx());
        out.add(fullProxyResponse);

        // MessageToMessageDecoder releases the input message once decode returns, and the wrapper
        // holds the same response, so this retain keeps its reference count above zero while
        // downstream handlers read it.
        ReferenceCountUtil.retain(response);
    }

    public AggregatedProxyResponseDecoder(ConnectionContext connectionCtx) {
        this.connectionCtx = connectionCtx;
    }
}
