/*
 * Tracks one transaction at a time per frontend connection. Each inbound ProxyRequest gets
 * TransactionData from the strategy, stamped with activation and read times and stored in a
 * TransactionContext on both the connection context and the request. On writes, each ProxyResponse
 * gets response timing and the global cookie, and the strategy is notified. A full response fires
 * ResponseEndEvt and reports responseSent. A LastHttpContent does the same and also clears the
 * context. A ProxyException becomes an error page and clears the context.
 */
package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import com.zoho.log360.casb.crps.http.exceptions.ErrorPageDetails;
import com.zoho.log360.casb.crps.proxy.ProxyException;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.connection.TransactionContext;
import com.zoho.log360.casb.crps.proxy.connection.TransactionData;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.events.ResponseEndEvt;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.RequestType;
import com.zoho.log360.casb.crps.proxy.strategies.specific.TransactionStrategy;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.LastHttpContent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionHandler extends ChannelDuplexHandler {

    private static final Logger log = LoggerFactory.getLogger(TransactionHandler.class);
    private final TransactionStrategy transactionStrategy;
    private final ConnectionContext connectionCtx;

    /**
     * Wall-clock milliseconds at activation, reset to 0 when the channel goes inactive. Divided by
     * 1000 it becomes the transaction's generatedTime in seconds.
     */
    long channelActivatedTime;
    /**
     * Set on every read and zeroed by buildTransactionData, so each transaction uses the time of
     * the read that carried its ProxyRequest.
     */
    long channelReadTime;

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        channelActivatedTime = System.currentTimeMillis();
        SERVER.debug("{} F Active", ctx.channel().id().asShortText());
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        channelActivatedTime = 0L;
        SERVER.debug("{} F Inactive", ctx.channel().id().asShortText());
        super.channelInactive(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        channelReadTime = System.currentTimeMillis();
        if (msg instanceof ProxyRequest proxyRequest) {
            SERVER.debug("{} F Read -> {}", ctx.channel().id().asShortText(), proxyRequest.uri());
            // The transaction is created before the request moves on, because later handlers use
            // proxyRequest.ctx(); for example, RouteHandler builds its error responses from it.
            beginTransaction(proxyRequest, ctx);
        }
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof ProxyResponse proxyResponse) {
            // Timing and cookie are applied before the strategy is notified and before the write
            // proceeds.
            updateTransactionData(proxyResponse);
            setGlobalCookie(proxyResponse);
            SERVER.debug("{} F Write -> {}", ctx.channel().id().asShortText(), proxyResponse.ctx().proxyRequest().uri());
            notifyResponseReceived(proxyResponse);
            fireNextHandlerWrite(ctx, msg, promise);
            // Uses the connection's current request URI. For URIs containing ".map", neither
            // ResponseEndEvt nor responseSent happens on this write. Full responses end and are
            // logged here, and streamed ones when their LastHttpContent is written.
            if (!connectionCtx.transactionCtx().proxyRequest().uri().contains(".map")) {
                if (msg instanceof FullProxyResponse) {
                    fireResponseEndEvt(ctx);
                    logTransactionData();
                }
            }
        } else if (msg instanceof ProxyException proxyException) {
            FullProxyResponse errorResponse = new FullProxyResponse(connectionCtx.transactionCtx());
            errorResponse.status(proxyException.status())
                    .errorResponse(ErrorPageDetails.UNKNOWN_ERROR, proxyException.getMessage());
            fireNextHandlerWrite(ctx, errorResponse, promise);
            // The context is cleared right after the error write, without ResponseEndEvt or
            // responseSent.
            destroyTransaction();
        } else if(msg instanceof LastHttpContent) {
            SERVER.debug("{} F Write -> Last {}", ctx.channel().id().asShortText(), connectionCtx.transactionCtx().proxyRequest().uri());
            fireNextHandlerWrite(ctx, msg, promise);
            // The event and responseSent both read the current transaction context, so they must
            // run before destroyTransaction clears it.
            fireResponseEndEvt(ctx);
            logTransactionData();
            destroyTransaction();
        } else {
            fireNextHandlerWrite(ctx, msg, promise);
        }
    }

    private void updateTransactionData(ProxyResponse proxyResponse) {
        proxyResponse.ctx().transactionData().responseTimeOut(System.currentTimeMillis());
        // For ROUTE requests, the response-in and request-out times are nulled, leaving
        // responseTimeOut as the only timing set here.
        if (proxyResponse.ctx().proxyRequest().type() == RequestType.ROUTE) {
            proxyResponse.ctx().transactionData().responseTimeIn(null);
            proxyResponse.ctx().transactionData().requestTimeOut(null);
        }
    }

    private void beginTransaction(ProxyRequest proxyRequest, ChannelHandlerContext ctx) {
        TransactionData transactionData = createTransactionData(proxyRequest, ctx);
        buildTransactionData(transactionData, proxyRequest);
        createTransaction(proxyRequest, transactionData);
    }

    private void notifyResponseReceived(ProxyResponse proxyResponse) {
        transactionStrategy.responseReceived(proxyResponse);
    }

    private TransactionData createTransactionData(ProxyRequest proxyRequest, ChannelHandlerContext ctx) {
        return transactionStrategy.createTransactionData(proxyRequest, ctx);
    }

    private void buildTransactionData(TransactionData transactionData, ProxyRequest proxyRequest) {
        // Worked example: a read at 12345 ms gives channelTimeId "12_" followed by the channel id.
        // zlTimeStamp and requestTime keep the full 12345.
        transactionData.generatedTime(channelActivatedTime / 1000);
        transactionData.channelTimeId((channelReadTime / 1000) + "_" + transactionData.channelId());
        transactionData.zlTimeStamp(channelReadTime);
        transactionData.requestTime(channelReadTime);
        // CONNECT is matched case-insensitively and also records connectRequestTime.
        if (proxyRequest.request().method().toString().equalsIgnoreCase("connect")) {
            transactionData.connectRequestTime(channelReadTime);
        }
        channelReadTime = 0L;
    }

    private void createTransaction(ProxyRequest proxyRequest, TransactionData transactionData) {
        TransactionContext transactionCtx = TransactionContext.builder()
                .transactionData(transactionData)
                .proxyRequest(proxyRequest)
                .build();
        // This replaces the connection's previous transaction. Cookie setting, error pages and
        // responseSent on the write path all use this connection-level context.
        connectionCtx.transactionCtx(transactionCtx);
        proxyRequest.ctx(transactionCtx);
    }

    private void setGlobalCookie(ProxyResponse proxyResponse) {
        transactionStrategy.setGlobalCookie(connectionCtx.transactionCtx().transactionData(), proxyResponse);
    }

    private void logTransactionData() {
        transactionStrategy.responseSent(connectionCtx.transactionCtx().transactionData());
    }

    private void destroyTransaction() {
        connectionCtx.clearCtx();
    }

    private void fireResponseEndEvt(ChannelHandlerContext ctx) {
        // Fired from the pipeline head, not from this context, so every inbound handler can
        // observe the end of the response with the current TransactionData.
        ctx.pipeline().fireUserEventTriggered(new ResponseEndEvt<>(connectionCtx.transactionCtx().transactionData()));
    }

    private void fireNextHandlerWrite(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        super.write(ctx, msg, promise);
    }

    public TransactionHandler(TransactionStrategy transactionStrategy, ConnectionContext connectionCtx) {
        this.transactionStrategy = transactionStrategy;
        this.connectionCtx = connectionCtx;
    }
}
