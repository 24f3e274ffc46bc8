/*
 * Turns a streamed upstream response into a single FullProxyResponse. A response head is stored,
 * the aggregators are initialised, and a temp file is created and recorded in the transaction
 * data. Each body chunk is fed to every aggregator and appended to that file. The last chunk
 * collects the aggregator results and builds the full response from the stored head and the
 * trailers. Only that full response travels down the pipeline. State is reset on completion, on
 * removal and when the channel goes inactive.
 */
package com.zoho.log360.casb.crps.proxy.backend.handlers;

import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class ResponseStreamingHandler extends ChannelInboundHandlerAdapter {

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    /**
     * Each aggregator sees every readable chunk and is asked for its result list at the end of the
     * body.
     */
    private final List<StreamingAggregator> aggregators;
    private final ConnectionContext connectionCtx;

    /**
     * Per-response state, valid from the head until cleanup; tempFile being non-null marks a
     * response in progress.
     */
    private HttpResponse initialResponse;
    private File tempFile;
    private FileOutputStream fileOutputStream;
    private int fileSize;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof HttpResponse response) {
            handleResponse(response);

            // Created in the default temp directory with this prefix and suffix.
            tempFile = File.createTempFile("crps-proxy-response-temp", ".tmp");
            fileOutputStream = new FileOutputStream(tempFile);
            // Published so that later handlers, such as ResponseFilter, can load the content from
            // the file and delete it.
            connectionCtx.transactionCtx().transactionData().responseTempFileName(tempFile);
        }

        else if (msg instanceof HttpContent content) {
            FullProxyResponse fullProxyResponse;
            try {
                fullProxyResponse = handleContent(content);
            } finally {
                // Chunks are never forwarded, so each one is released here even when handleContent
                // throws.
                ReferenceCountUtil.release(content);
            }
            // handleContent returns null for every chunk but the last, so nothing moves on until
            // the body is complete.
            if (Objects.nonNull(fullProxyResponse)) {
                super.channelRead(ctx, fullProxyResponse);
            }
        }
    }
    
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // With auto-read off and a response in progress, this handler requests the next read
        // itself, because no message reaches later handlers to trigger one until the body ends.
        if (tempFile != null && !ctx.channel().config().isAutoRead()) {
            ctx.read();
        }

        ctx.fireChannelReadComplete();
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        // Removal and inactivity both close the stream and reset state, so a response cut off
        // midway does not keep its stream open.
        cleanup();
        super.handlerRemoved(ctx);
    }
    
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        cleanup();
        super.channelInactive(ctx);
    }

    private void handleResponse(HttpResponse response) {
        this.initialResponse = response;

        aggregators.forEach(StreamingAggregator::init);
    }

    private FullProxyResponse handleContent(HttpContent content) throws IOException {
        FullProxyResponse fullProxyResponse = null;

        try {
            final ByteBuf chunk = content.content();
            if (chunk.isReadable()) {
                // writeChunkToFile reads with getBytes at the reader index, which leaves the
                // reader index as it is.
                aggregators.forEach(aggregator -> aggregator.aggregate(chunk));

                writeChunkToFile(chunk);
            }

            if (content instanceof LastHttpContent lastContent) {
                aggregators.forEach(aggregator -> {
                    // Each aggregator's result list is handed to fileHashes in turn, and the
                    // aggregator is cleaned up right after.
                    connectionCtx.transactionCtx().transactionData().fileHashes(aggregator.complete());
                    aggregator.cleanup();
                });

                // Capacity comes from the bytes spooled so far, for example 3 chunks of 1024 bytes
                // give 3072; the body bytes themselves stay in the temp file.
                DefaultFullHttpResponse fullResponse = new DefaultFullHttpResponse(
                    initialResponse.protocolVersion(),
                    initialResponse.status(),
                    ByteBufAllocator.DEFAULT.buffer(fileSize)
                );

                fullResponse.headers().set(initialResponse.headers());
                fullResponse.trailingHeaders().set(lastContent.trailingHeaders());

                fullProxyResponse = new FullProxyResponse(fullResponse, connectionCtx.transactionCtx());
                
                ReferenceCountUtil.retain(fullProxyResponse);
                // Closing the stream here flushes the file before later handlers read it; the File
                // itself stays referenced from the transaction data.
                cleanup();
            }

            return fullProxyResponse;

        } catch (Exception e) {
            // The error is logged and rethrown; channelRead's finally still releases the chunk.
            SERVER.error("Error handling content: {}", e.getMessage(), e);
            throw e;
        }
    }

    private void writeChunkToFile(ByteBuf chunk) throws IOException {
        int chunkSize = chunk.readableBytes();
        // Copies exactly the readable bytes, and fileSize grows by the same count.
        byte[] bytes = new byte[chunkSize];

        chunk.getBytes(chunk.readerIndex(), bytes);
        fileOutputStream.write(bytes);
        fileSize += chunkSize;
    }

    /**
     * Can run more than once, since the stream is checked for null and every other field is simply
     * reset.
     */
    private void cleanup() {
        aggregators.forEach(StreamingAggregator::cleanup);
        initialResponse = null;

        try {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            SERVER.error("Error closing file output stream: {}", e.getMessage(), e);
        }
        tempFile = null;
        fileOutputStream = null;
        fileSize = 0;
    }
}
