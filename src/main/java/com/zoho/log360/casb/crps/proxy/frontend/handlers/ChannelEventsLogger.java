/*
 * Traces the channel's lifecycle, inbound and outbound events at trace level, each as "F", a short
 * channel id, a direction symbol and an event name. It then passes every event on unchanged
 * through the matching super call. It is sharable and holds only static loggers, so one instance
 * can serve many pipelines.
 */
package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Logs the events like Read, Write, Exception Caught....
 * 
 * <b>Channel Symbols :</b>
 * 
 * {@code ->} Outgoing event
 * {@code <-} Incoming event
 * {@code <>} Registered
 * {@code ><} Unregistered
 * 
 * </pre>
 */
@ChannelHandler.Sharable
public class ChannelEventsLogger extends ChannelDuplexHandler {
    
    private static final Logger log = LoggerFactory.getLogger("CHANNEL_EVENTS");
    /**
     * All event lines go to this logger at trace level, so nothing appears unless SERVER_OUT has
     * trace enabled.
     */
    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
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
        logEvent(ctx, "<-", "Read");
        super.channelRead(ctx, msg);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // "Readc" marks the end of a read batch, distinct from "Read", which marks one inbound
        // message.
        logEvent(ctx, "<-", "Readc");
        super.channelReadComplete(ctx);
    }

    @Override
    public void read(ChannelHandlerContext ctx) throws Exception {
        // The outbound read() asks the transport for more data, hence "->", unlike the inbound
        // "<-" Read that logs a message arriving.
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
        // The cause is not logged here, only the event; super hands the cause to the next handler.
        logEvent(ctx, "<-", "Exception");
        super.exceptionCaught(ctx, cause);
    }
    
    /**
     * It is static and needs only a context, so it can be called without an instance of this
     * handler.
     */
    public static void logEvent(ChannelHandlerContext ctx, String symbol, String event) {
        // Keeps only the first five characters of the id's string form to keep lines short, so two
        // channels may share a prefix. An id string shorter than five characters would throw
        // StringIndexOutOfBoundsException.
        String channelId = ctx.channel().id().toString().substring(0, 5);
        SERVER.trace("F {} {} {}", channelId, symbol, event);
    }
}
