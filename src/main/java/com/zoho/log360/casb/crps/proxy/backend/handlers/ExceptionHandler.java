/*
 * Ends every backend error at the last handler of the pipeline. It records the cause on the
 * transaction, logs it at a level picked from the exception text, sends an error response to the
 * client and then closes both sides. The event is not passed to super, so it goes no further.
 */
package com.zoho.log360.casb.crps.proxy.backend.handlers;

import com.zoho.log360.casb.crps.proxy.ProxyException;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionHandler extends ChannelDuplexHandler {
    private static final Logger log = LoggerFactory.getLogger(ExceptionHandler.class);
    private final ConnectionContext connectionCtx;

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logException(ctx, cause);

        // The error response is queued before the channels are closed, so the client receives it
        // before the frontend connection goes away.
        sendErrorResponse(cause);
        closeProxyChannels();
    }

    private void logException(ChannelHandlerContext ctx, Throwable cause) {
        // The cause is stored on the transaction data before anything is logged, so it is recorded
        // even if later logging steps fail.
        connectionCtx.transactionCtx().transactionData().clientFailureCause(cause);

        String hostName = connectionCtx.transactionCtx().proxyRequest().hostName();
        String causeStr = cause.toString();

        String exceptionFrom = "Error in backend channel [%s]".formatted(ctx.channel().id().asShortText());

        // The branches are checked in order, so text containing both "SSLHandshakeException" and
        // "certificate_unknown" is logged at debug by this first branch, not at error by the next
        // one.
        if (causeStr.contains("SSLHandshakeException") || causeStr.contains("An existing connection was forcibly closed by the remote host")) {
            SERVER.debug("{} : exceptionCaught :: {} :: {}", exceptionFrom, hostName, causeStr);
        } else if (causeStr.contains("Received fatal alert: certificate_unknown") || causeStr.contains("handshake alert:  unrecognized_name") || causeStr.contains("Received close_notify during handshake")) {
            SERVER.error("{} : exceptionCaught :: {} :: {}", exceptionFrom, hostName, causeStr);
        } else {
            // Unclassified errors get the message plus the full stack trace in the log, and
            // printStackTrace also writes it to standard error.
            SERVER.error("{} : exceptionCaught :: {} :: {} :: {}", exceptionFrom, hostName, cause.getMessage(), getStackTraceAsString(cause));
            cause.printStackTrace();
        }
    }

    /**
     * Renders the stack trace into an in-memory writer so it can go into a single log entry.
     */
    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    private void sendErrorResponse(Throwable cause) {
        // Wraps the cause in a ProxyException and writes it to the frontend channel, with the
        // backend channel passed along.
        connectionCtx.fChannel().writeProxy(connectionCtx.bChannel(), new ProxyException(cause));
    }

    private void closeProxyChannels() {
        connectionCtx.fChannel().close();
        // Closes every channel in the backend pool, not just this one.
        connectionCtx.bChannelPool().closeAll();
    }

    public ExceptionHandler(ConnectionContext connectionCtx) {
        this.connectionCtx = connectionCtx;
    }
}
