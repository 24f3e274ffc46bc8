/*
 * Relays WebSocket frames read on one channel to a target channel. channelRead0 logs each frame by
 * type and forwards it. A close frame also sets a flag, which channelInactive later reads to
 * decide whether to send its own close frame. The handler releases each frame itself. A failed
 * write or a caught exception closes both channels, and the target's auto-read follows this
 * channel's writability.
 */
package com.zoho.log360.casb.crps.proxy.websocket;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketProxyHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

  private static final Logger log = LoggerFactory.getLogger(WebSocketProxyHandler.class);

  /**
   * Every frame read here is written to this channel; its auto-read is also switched by this
   * channel's writability.
   */
  private final Channel targetChannel;
  /**
   * Used only as a log label: "Backend→Frontend" when isBackend is true, else "Frontend→Backend".
   */
  private final String direction;
  /**
   * Set once a close frame is read, which stops channelInactive from sending its own 1001 frame.
   */
  private boolean closeFrameReceived = false;

  public WebSocketProxyHandler(Channel targetChannel, boolean isBackend) {
    // With auto-release off, the base class does not free the frame after channelRead0, so every
    // path below must release it exactly once.
    super(false); // autoRelease = false
    this.targetChannel = targetChannel;
    this.direction = isBackend ? "Backend→Frontend" : "Frontend→Backend";
  }

  /**
   * Text, binary and continuation frames differ only in their debug logs, and ping and pong are
   * logged at trace level; all of them go through forwardFrame.
   */
  @Override
  protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) {
    if (frame instanceof TextWebSocketFrame textWebSocketFrame) {
      handleTextFrame(ctx, textWebSocketFrame);
    } else if (frame instanceof BinaryWebSocketFrame binWebSocketFrame) {
      handleBinaryFrame(ctx, binWebSocketFrame);
    } else if (frame instanceof CloseWebSocketFrame closeWebSocketFrame) {
      handleCloseFrame(ctx, closeWebSocketFrame);
    } else if (frame instanceof PingWebSocketFrame pingWebSocketFrame) {
      handlePingFrame(ctx, pingWebSocketFrame);
    } else if (frame instanceof PongWebSocketFrame pongWebSocketFrame) {
      handlePongFrame(ctx, pongWebSocketFrame);
    } else if (frame instanceof ContinuationWebSocketFrame binFrame) {
      handleContinuationFrame(ctx, binFrame);
    } else {
      // Frames of any other subclass are still relayed, not dropped.
      log.warn("[{}] Unknown frame type: {}", direction, frame.getClass().getName());
      forwardFrame(ctx, frame);
    }
  }

  private void handleTextFrame(ChannelHandlerContext ctx, TextWebSocketFrame frame) {

    log.debug("[{}] Text frame - length: {} bytes, final: {}",
        direction,
        frame.content().readableBytes(),
        frame.isFinalFragment());

    forwardFrame(ctx, frame);
  }

  private void handleBinaryFrame(ChannelHandlerContext ctx, BinaryWebSocketFrame frame) {

    log.debug("[{}] Binary frame - length: {} bytes, final: {}",
        direction,
        frame.content().readableBytes(),
        frame.isFinalFragment());

    forwardFrame(ctx, frame);
  }

  private void handleCloseFrame(ChannelHandlerContext ctx, CloseWebSocketFrame frame) {

    log.info("[{}] Close frame - status: {}, reason: '{}'",
        direction,
        frame.statusCode(),
        frame.reasonText());

    // Set before the activity check, so channelInactive skips its own close frame even if the
    // target is already gone.
    closeFrameReceived = true;

    if (targetChannel.isActive()) {

      // The listener drops the local reference and logs whether or not the write succeeded.
      // Neither channel is closed here.
      targetChannel.writeAndFlush(frame.retain())
          .addListener((ChannelFutureListener) future -> {
            frame.release();
            log.debug("[{}] Close frame forwarded", direction);
          });
    } else {
      log.warn("[{}] Target channel inactive, closing local channel", direction);
      frame.release();
      ctx.close();
    }
  }

  private void handlePingFrame(ChannelHandlerContext ctx, PingWebSocketFrame frame) {
    log.trace("[{}] Ping frame", direction);
    forwardFrame(ctx, frame);
  }

  private void handlePongFrame(ChannelHandlerContext ctx, PongWebSocketFrame frame) {
    log.trace("[{}] Pong frame", direction);
    forwardFrame(ctx, frame);
  }

  private void handleContinuationFrame(ChannelHandlerContext ctx, ContinuationWebSocketFrame frame) {

    log.debug("[{}] Continuation frame - length: {} bytes, final: {}",
        direction,
        frame.content().readableBytes(),
        frame.isFinalFragment());

    forwardFrame(ctx, frame);
  }

  /**
   * Forwards a WebSocket frame to the target channel.
   */
  private void forwardFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
    // With the target inactive, the frame is released unsent and the local channel is closed as
    // well.
    if (!targetChannel.isActive()) {
      log.warn("[{}] Target channel inactive, dropping frame", direction);
      frame.release();
      ctx.close();
      return;
    }

    // Example: the count goes from 1 to 2 on retain, the write drops one and the listener drops
    // the other, ending at 0.
    targetChannel.writeAndFlush(frame.retain())
        .addListener((ChannelFutureListener) future -> {
          frame.release(); // Release local reference

          // A failed write closes both channels, which also leads to this handler's
          // channelInactive.
          if (!future.isSuccess()) {
            log.error("[{}] Failed to forward frame", direction, future.cause());
            ctx.close();
            targetChannel.close();
          }
        });
  }

  /**
   * Closes the target in both branches, but sends a 1001 close frame only when no close frame was
   * seen.
   */
  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    log.debug("[{}] Channel inactive, closing target", direction);

    // If we closed without receiving a close frame, send one now
    if (!closeFrameReceived && targetChannel.isActive()) {
      log.debug("[{}] Sending close frame due to unexpected channel closure", direction);
      // 1001 is the going-away status, and the CLOSE listener shuts the target once the write
      // completes.
      targetChannel.writeAndFlush(new CloseWebSocketFrame(1001, "Proxy channel closed"))
          .addListener(ChannelFutureListener.CLOSE);
    } else if (targetChannel.isActive()) {
      // The close frame was already relayed; close the target once its pending writes are flushed.
      targetChannel.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
    }

    super.channelInactive(ctx);
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    log.error("[{}] Exception caught", direction, cause);

    // Send close frame to target and close both channels
    if (targetChannel.isActive()) {
      // 1011 is the internal-error status; the target is closed only if it was active, and this
      // channel is always closed.
      targetChannel.writeAndFlush(new CloseWebSocketFrame(1011, "Proxy error"))
          .addListener(ChannelFutureListener.CLOSE);
    }

    ctx.close();
  }

  /**
   * Runs on every writability change, so auto-read turns off when this channel's buffer fills and
   * back on once it drains.
   */
  @Override
  public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
    // Apply backpressure: stop reading from the target channel while this channel is not writable
    targetChannel.config().setAutoRead(ctx.channel().isWritable());
    super.channelWritabilityChanged(ctx);
  }
}
