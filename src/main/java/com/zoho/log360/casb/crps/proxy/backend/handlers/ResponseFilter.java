/*
 * Decides, for each upstream response, whether the filtering strategy blocks it, and passes
 * through every response it does not block. A blocked response is never forwarded: the strategy's
 * error response is written to the frontend channel and the response buffer is released. A full
 * response has its temp file resolved and deleted while the verdict is reached. A streamed head
 * that is blocked sets the per-instance isBlocking flag, and every later message is then released
 * instead of forwarded until LastHttpContent clears the flag.
 */
package com.zoho.log360.casb.crps.proxy.backend.handlers;

import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.proxy.strategies.specific.FilteringStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Slf4j
@RequiredArgsConstructor
public class ResponseFilter extends ChannelInboundHandlerAdapter {
    /**
     * Supplies the header and content verdicts, plus the error response sent in place of a blocked
     * one.
     */
    private final FilteringStrategy<ProxyResponse, FullProxyResponse> filteringStrategy;
    private final ConnectionContext connectionCtx;
    /**
     * Set only when a non-full response is blocked, so its following chunks are dropped; cleared
     * by the last chunk.
     */
    private boolean isBlocking;

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // shouldBlock runs only for ProxyResponse messages; for full responses it also consumes
        // the temp file as a side effect.
        if (msg instanceof ProxyResponse proxyResponse && shouldBlock(proxyResponse)) {
            // A full response already holds its whole body, so no chunks follow it; a head-only
            // response is followed by HttpContent messages that must be swallowed.
            if (!(proxyResponse instanceof FullProxyResponse)) beginBlocking();

            ProxyRequest proxyRequest = proxyResponse.ctx().proxyRequest();
            logFiltering(proxyRequest);
            sendErrorResponse(proxyRequest);
            // The response is not passed on, so its buffer is released here instead.
            ReferenceCountUtil.release(proxyResponse.response());

            return;
        }

        // The last chunk of a blocked stream ends blocking, so the next response on this
        // connection is filtered afresh.
        if (msg instanceof LastHttpContent && isBlocking) {
            endBlocking();
            ReferenceCountUtil.release(msg);
            return;
        }

        // Intermediate chunks of a blocked stream are released and not propagated.
        if (isBlocking) {
            ReferenceCountUtil.release(msg);
            return;
        }
        
        super.channelRead(ctx, msg);
    }

    /**
     * The header verdict is checked first; the content verdict is only available for full
     * responses, so a head-only response that passes the header check is never blocked here.
     */
    private boolean shouldBlock(ProxyResponse proxyResponse) throws Exception {
        // A header match blocks at once, so the content check is skipped.
        if (filteringStrategy.executeForHeader(proxyResponse)) {
            if (proxyResponse instanceof FullProxyResponse fullProxyResponse) {
                // Passing true means the content is not reloaded from the temp file before the
                // file is deleted.
                processResponseTempFile(fullProxyResponse, true);
            }
            return true;
        }

        if (proxyResponse instanceof FullProxyResponse fullProxyResponse) {
            boolean shouldBlock = filteringStrategy.executeForContent(fullProxyResponse);
            // When the response passes, its content is set from the temp file before the file is
            // removed.
            processResponseTempFile(fullProxyResponse, shouldBlock);

            return shouldBlock;
        }

        return false;
    }

    private void beginBlocking() {
        isBlocking = true;
    }

    private void endBlocking() {
        isBlocking = false;
    }
    
    /**
     * The error response goes out through the frontend channel's writeProxy, with the backend
     * channel passed along.
     */
    private void sendErrorResponse(ProxyRequest proxyRequest) {
        connectionCtx.fChannel().writeProxy(
            connectionCtx.bChannel(),
            filteringStrategy.errorResponse(proxyRequest)
        );
    }

    /**
     * The file is recorded in the transaction data by ResponseStreamingHandler when a response
     * head arrives; a null file means nothing was spooled, so there is nothing to load or delete.
     */
    private void processResponseTempFile(FullProxyResponse fullProxyResponse, boolean shouldBlock) {
        File responseTempFile = fullProxyResponse.ctx().transactionData().responseTempFileName();
        if (Objects.isNull(responseTempFile)) return;

        if (!shouldBlock) {
            fullProxyResponse.content(fullProxyResponse.ctx().transactionData().responseTempFileName());
        }
        try {
            // The file is deleted whatever the verdict, and an IOException from the delete is
            // swallowed, so filtering continues.
            Files.delete(responseTempFile.toPath());
        } catch (IOException e) {

        }
    }

    /**
     * Logs the blocked request's Host header and URI at debug level to the SERVER_OUT logger.
     */
    private void logFiltering(ProxyRequest proxyRequest) {
        SERVER.debug("Response blocked -> {} {}",
            proxyRequest.header(HttpHeaderNames.HOST), proxyRequest.request().uri()
        );
    }
}
