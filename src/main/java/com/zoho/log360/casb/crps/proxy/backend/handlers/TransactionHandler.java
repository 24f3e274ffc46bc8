/*
 * Duplex handler on the backend channel that logs channel activity and records timing and response
 * details in the transaction context. Outbound request heads stamp the request time. Inbound
 * response heads get a receive time, and their status, headers and protocol are copied into the
 * transaction data. Every message is passed on unchanged in both directions.
 */
package com.zoho.log360.casb.crps.proxy.backend.handlers;

import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.connection.TransactionContext;
import com.zoho.log360.casb.crps.proxy.connection.TransactionData;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.LastHttpContent;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Slf4j
@RequiredArgsConstructor
public class TransactionHandler extends ChannelDuplexHandler {
    private final ConnectionContext connectionCtx;
    /**
     * Stamped on every inbound read, but copied into transaction data only when that read is a
     * response head.
     */
    private long responseTimeIn;
    
    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Logs the backend channel id next to the paired frontend channel id.
        SERVER.debug("{} B Active -> {}",
            ctx.channel().id().asShortText(),
            connectionCtx.fChannel().channel().id().asShortText()
        );
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        SERVER.debug("{} B Inactive",
            ctx.channel().id().asShortText()
        );
        super.channelInactive(ctx);
    }
    
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Taken before any other work, so it reflects arrival time and not processing time.
        responseTimeIn = System.currentTimeMillis();

        if (msg instanceof ProxyResponse proxyResponse) {
            SERVER.debug("{} B Read -> {}",
                ctx.channel().id().asShortText(),
                proxyResponse.ctx().proxyRequest().uri()
            );
            addResponseToTransaction(proxyResponse);
        }
        
        super.channelRead(ctx, msg);
    }

    
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof ProxyRequest proxyRequest) {
            // Only request heads set the time; body chunks written after them do not change it.
            setRequestTimeOut();
            
            SERVER.debug("{} B Write -> {}",
                ctx.channel().id().asShortText(),
                proxyRequest.uri()
            );
        }
        else if (msg instanceof LastHttpContent) {
            // Chunks carry no URI, so the current transaction's request URI is logged instead.
            SERVER.debug("{} B Write -> Last {}",
                ctx.channel().id().asShortText(),
                connectionCtx.transactionCtx().proxyRequest().uri()
            );
        }
        
        super.write(ctx, msg, promise);
    }

    private void setRequestTimeOut() {
        connectionCtx.transactionCtx().transactionData().requestTimeOut(System.currentTimeMillis());
    }

    private void addResponseToTransaction(ProxyResponse proxyResponse) {
        // withProxyResponse gives back a context that carries the response; its data is filled in
        // and then stored on the connection.
        final TransactionContext transactionCtx = connectionCtx.transactionCtx().withProxyResponse(proxyResponse);
        buildTransactionData(transactionCtx.transactionData(), proxyResponse);

        // Storing the context back lets later handlers, such as the streaming and filtering
        // handlers, see the response through connectionCtx.
        connectionCtx.transactionCtx(transactionCtx);
    }


    /**
     * Content-Type is copied into both responseContentType and contentType; absent headers come
     * back as null.
     */
    private void buildTransactionData(TransactionData transactionData, ProxyResponse proxyResponse) {
        transactionData.responseTimeIn(responseTimeIn);
        transactionData.statusCode(proxyResponse.response().status().code());
        transactionData.statusCodeAsText(proxyResponse.response().status().reasonPhrase());
        transactionData.responseContentType(proxyResponse.response().headers().get(HttpHeaderNames.CONTENT_TYPE));
        transactionData.responseContentDisp(proxyResponse.response().headers().get(HttpHeaderNames.CONTENT_DISPOSITION));
        transactionData.contentType(proxyResponse.response().headers().get(HttpHeaderNames.CONTENT_TYPE));
        transactionData.requestProtocolVersion(proxyResponse.response().protocolVersion().protocolName());
    }
}
