/*
 * Keeps two running byte totals: channelRead and write each add the readable bytes of the message
 * passing through, and userEventTriggered reports both totals and zeroes them when a
 * ResponseEndEvt carrying TransactionData goes by. Every message and event is forwarded unchanged.
 */
package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import com.zoho.log360.casb.crps.proxy.connection.TransactionData;
import com.zoho.log360.casb.crps.proxy.frontend.handlers.events.ResponseEndEvt;
import com.zoho.log360.casb.crps.proxy.strategies.specific.TransactionStrategy;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

/**
 * Counts the body bytes read from the client and written back to it, right after the HTTP codec.
 * When a response ends, the counts go to the transaction strategy and start again from zero.
 */
public class BandwidthHandler extends ChannelDuplexHandler {

    private final TransactionStrategy transactionStrategy;
    private long uploadBytes;
    private long downloadBytes;

    public BandwidthHandler(TransactionStrategy transactionStrategy) {
        this.transactionStrategy = transactionStrategy;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Measured before forwarding, because later handlers may read or release the buffer.
        uploadBytes += sizeOf(msg);
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Measured before forwarding, because the write may drain or release the buffer.
        downloadBytes += sizeOf(msg);
        super.write(ctx, msg, promise);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Any other event, including a ResponseEndEvt without TransactionData, leaves the totals
        // growing into the next report.
        if (evt instanceof ResponseEndEvt<?> responseEndEvt
                && responseEndEvt.transactionData() instanceof TransactionData transactionData) {
            transactionStrategy.bandwidthCaptured(transactionData, uploadBytes, downloadBytes);
            uploadBytes = 0;
            downloadBytes = 0;
        }
        super.userEventTriggered(ctx, evt);
    }

    /**
     * Counts only readable bytes, so a 512-byte chunk adds 512; messages that are neither ByteBuf
     * nor ByteBufHolder add zero.
     */
    private static long sizeOf(Object msg) {
        if (msg instanceof ByteBufHolder holder) {
            return holder.content().readableBytes();
        }
        return msg instanceof ByteBuf buf ? buf.readableBytes() : 0;
    }
}
