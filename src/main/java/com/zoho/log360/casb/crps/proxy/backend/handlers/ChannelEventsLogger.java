/*
 * Traces every inbound and outbound event on a backend channel at trace level, then hands the
 * event on unchanged, so adding it to a pipeline never alters traffic.
 */
package com.zoho.log360.casb.crps.proxy.backend.handlers;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marked sharable because it keeps no per-channel state, so one instance can sit in many pipelines
 * at once.
 */
@ChannelHandler.Sharable
public class ChannelEventsLogger extends ChannelDuplexHandler {
    private static final Logger log = LoggerFactory.getLogger("CHANNEL_EVENTS");
    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        // "<>" and "><" mark registration and unregistration, "<-" marks events arriving from the
        // socket side and "->" marks operations heading out; every override logs first and then
        // delegates to super so the event keeps travelling.
        logEvent(ctx, "<>", "Registered");
        super.channelRegistered(ctx);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        logEvent(ctx, "><", "Unregistered");
        super.channelUnregistered(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        logEvent(ctx, "<-", "Active");
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        logEvent(ctx, "<-", "Inactive");
        super.channelInactive(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Inbound data and the outbound read request are both labelled "Read"; only the arrow
        // tells them apart.
        logEvent(ctx, "<-", "Read");
        super.channelRead(ctx, msg);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // "Readc" is the short label for the end of a read batch, logged separately from each
        // individual read.
        logEvent(ctx, "<-", "Readc");
        super.channelReadComplete(ctx);
    }

    @Override
    public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress, ChannelPromise promise) throws Exception {
        logEvent(ctx, "->", "Connect");
        super.connect(ctx, remoteAddress, localAddress, promise);
    }

    @Override
    public void read(ChannelHandlerContext ctx) throws Exception {
        logEvent(ctx, "->", "Read");
        super.read(ctx);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        logEvent(ctx, "->", "Write");
        super.write(ctx, msg, promise);
    }

    @Override
    public void flush(ChannelHandlerContext ctx) throws Exception {
        logEvent(ctx, "->", "Flush");
        super.flush(ctx);
    }

    @Override
    public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        logEvent(ctx, "->", "Close");
        super.close(ctx, promise);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logEvent(ctx, "<-", "Exception");
        super.exceptionCaught(ctx, cause);
    }

    /**
     * Logs to the SERVER_OUT logger with a "B" prefix, so these lines can be told apart from
     * frontend-side output; nothing is written unless that logger has trace enabled.
     */
    public static void logEvent(ChannelHandlerContext ctx, String symbol, String event) {
        // Keeps only the first five characters of the channel id as a compact tag, and an id
        // string shorter than five characters would make substring throw.
        String channelId = ctx.channel().id().toString().substring(0, 5);
        SERVER.trace("B {} {} {}", channelId, symbol, event);
    }
}
