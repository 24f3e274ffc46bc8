/*
 * Wraps one outbound backend connection that starts empty and is filled in by connect. Reads and
 * closes do nothing until connect has run, while writeProxy throws. Each successful write asks the
 * frontend for its next read.
 */
package com.zoho.log360.casb.crps.proxy.backend;

import com.zoho.log360.casb.crps.proxy.frontend.FrontendChannel;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOutboundInvoker;
import io.netty.util.concurrent.Future;

import java.util.NoSuchElementException;
import java.util.Optional;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
public class BackendChannel {
    private final Bootstrap bootstrap;
    private final FrontendChannel fChannel;
    private Optional<Channel> channelOpt =Optional.empty();

   public ChannelFuture connect(String host, int port) {
        ChannelFuture connectFuture =bootstrap.connect(host, port);
        // The channel is stored before the connect finishes, so isConnected stays false until it
        // becomes active.
        channelOpt =Optional.of(connectFuture.channel());
        return connectFuture;
    }

    public boolean isConnected() {
        return channelOpt.map(Channel::isActive).orElse(false);
    }

    public void read() {
        channelOpt.ifPresent(this::read);
    }

    public void read(ChannelOutboundInvoker invoker) {
        invoker.read();
    }

    public void writeProxy(Object msg) {
        // Throws NoSuchElementException if connect was never called. FIRE_EXCEPTION_ON_FAILURE
        // sends a failed write into the channel pipeline as an exception.
        channelOpt.orElseThrow(() -> new NoSuchElementException("No backend channel to write to"))
                .writeAndFlush(msg)
                .addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
                .addListener((ChannelFuture future) -> {
                    // Only a successful write pulls more data from the frontend.
                    if (!future.isSuccess()) return;
                    triggerFrontendRead(future);
                });
    }

    public void close() {
        channelOpt.ifPresent(channel -> {
            // Skips close on a channel that is neither open nor active.
            if (channel.isOpen() || channel.isActive()) channel.close();
        });
    }

    public void triggerFrontendRead(Future<?> future) {
        // On failure the backend is closed, but the frontend read is still requested.
        if (!future.isSuccess()) close();
        fChannel.read();
    }
}
