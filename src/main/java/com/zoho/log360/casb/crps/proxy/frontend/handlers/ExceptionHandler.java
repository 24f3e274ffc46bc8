/*
 * Handles frontend failures in both directions. An inbound exception is recorded on the
 * transaction data and logged at a level chosen from its text. It is then answered with a
 * ProxyException written straight to the frontend, and the frontend and all pooled backends are
 * closed once that write finishes. Each outbound write gets a listener, so a failed write is
 * logged, answered with a ProxyException, and followed by closing the frontend.
 */
package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import com.zoho.log360.casb.crps.proxy.ProxyException;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.concurrent.Future;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Handles the exceptions/errors occured inside the Frontend Channel Pipeline.
 * </p>
 * 
 */
public class ExceptionHandler extends ChannelDuplexHandler {

    private static final Logger log = LoggerFactory.getLogger(ExceptionHandler.class);
    private final ConnectionContext connectionCtx;
    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    public ExceptionHandler(ConnectionContext connectionCtx) {
        this.connectionCtx = connectionCtx;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logException(ctx, cause);
        // Closed once the error response is written: an HTTP/2 stream closed while its frames wait
        // to go out is reset, and the client gets no response.
        sendErrorResponse(cause).addListener(future -> closeProxyChannels(ctx));
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // The promise completes only after the handlers below this one and the transport finish
        // the write, so their failures reach handleOutboundException.
        promise.addListener(future -> handleOutboundException(ctx, future));
        super.write(ctx, msg, promise);
    }

    private void handleOutboundException(ChannelHandlerContext ctx, Future<? super Void> future) {
        if (!future.isSuccess()) {
            String channelId = ctx.channel().id().asShortText();
            Throwable cause = future.cause();
            // %s is filled by String.formatted, not by SLF4J; the cause as the last argument makes
            // the logger print its stack trace.
            SERVER.error("Error in frontend channel [%s] -> %s".formatted(channelId, cause.getMessage()), cause);

            // The frontend is closed once this error write completes, whether or not it succeeded,
            // since the listener ignores f's result.
            connectionCtx.fChannel().writeDirect(ctx, new ProxyException(cause))
                    .addListener(f -> connectionCtx.fChannel().close());
        }
    }

    private void logException(ChannelHandlerContext ctx, Throwable cause) {
        // The cause is kept on the transaction data before logging, regardless of which log branch
        // follows.
        connectionCtx.transactionCtx().transactionData().serverFailureCause(cause);

        // This relies on the current transaction already holding a proxy request, whose host name
        // goes into every log line.
        String hostName = connectionCtx.transactionCtx().proxyRequest().hostName();
        String causeStr = cause.toString();
        String exceptionFrom = "Error in frontend channel [%s]".formatted(ctx.channel().id().asShortText());

        //Known exceptions which doesn't need stack trace
        if (causeStr.contains("SSLHandshakeException") ||
            causeStr.contains("An existing connection was forcibly closed by the remote host")) {
            // Matching is on toString, which contains the class name and message. For example, a
            // DecoderException built from an SSLHandshakeException carries the inner exception's
            // text in its message and also lands here.
            SERVER.debug("{} : exceptionCaught :: {} :: {}", exceptionFrom, hostName, causeStr);
        } else if (causeStr.contains("Received fatal alert: certificate_unknown") ||
                causeStr.contains("handshake alert:  unrecognized_name") ||
                causeStr.contains("Received close_notify during handshake")) {
            // These handshake alerts log at error level, but like the debug case they log only the
            // cause text, with no stack trace.
            SERVER.error("{} : exceptionCaught :: {} :: {}", exceptionFrom, hostName, causeStr);
        } else {
            // Any other cause logs its message and full stack trace, and also prints the trace to
            // standard error.
            SERVER.error("{} : exceptionCaught :: {} :: {} :: {}", exceptionFrom, hostName, cause.getMessage(), getStackTraceAsString(cause));
            cause.printStackTrace();
        }
    }

    public static String getStackTraceAsString(Throwable throwable) {
        // Printing into a StringWriter turns the whole trace into one string that fits a single
        // log argument.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    private ChannelFuture sendErrorResponse(Throwable cause) {
        // For example, a cause message of "timeout" becomes "Error in proxy server: timeout"; a
        // null message is rendered as "null".
        return connectionCtx.fChannel().writeDirect(new ProxyException("Error in proxy server: %s".formatted(cause.getMessage()), cause));
    }

    private void closeProxyChannels(ChannelHandlerContext ctx) {
        // The frontend is closed through this context, then every backend in the pool.
        connectionCtx.fChannel().close(ctx);
        connectionCtx.bChannelPool().closeAll();
    }
}
