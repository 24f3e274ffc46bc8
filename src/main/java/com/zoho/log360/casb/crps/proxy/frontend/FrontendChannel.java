/*
 * Wraps the client-side Netty channel and, because client channels have auto-read off, decides
 * when more data is read. Writes made through an invoker ask for the next client read once they
 * finish. Proxied writes ask the backend for more data only after the client write completes, so
 * backend reads keep pace with the client. Closing waits for the last proxied write and then
 * half-closes when it can.
 */
package com.zoho.log360.casb.crps.proxy.frontend;

import com.zoho.log360.casb.crps.proxy.backend.BackendChannel;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOutboundInvoker;
import io.netty.channel.socket.DuplexChannel;
import io.netty.util.concurrent.Future;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
public class FrontendChannel {
    private final Channel channel;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private volatile ChannelFuture lastWriteFuture;

    public void read() {
        read(channel);
    }

    public void read(ChannelOutboundInvoker invoker) {
        invoker.read();
    }


    /**
     * Unlike the invoker overload, this write does not request another read.
     */
    public ChannelFuture writeDirect(Object msg) {
        return write(channel, msg);
    }

    public ChannelFuture writeDirect(ChannelOutboundInvoker invoker, Object msg) {
        var writeFuture = write(invoker, msg);
        // The next read is requested whether the write succeeded or failed.
        writeFuture.addListener((Future<? super Void> future) -> read(invoker));
        return writeFuture;
    }

    public void writeProxy(BackendChannel bChannel, Object msg) {
        var writeFuture = write(channel, msg);
        this.lastWriteFuture = writeFuture;
        // The backend is read again only when this write completes, so at most one backend chunk
        // waits on the client at a time.
        writeFuture.addListener(future -> triggerBackendRead(future, bChannel));
    }

    private ChannelFuture write(ChannelOutboundInvoker invoker, Object msg) {
        return invoker.writeAndFlush(msg);
    }

    public void close() {
        ChannelFuture pending = lastWriteFuture;
        // A proxied write still in flight is allowed to finish before the channel is shut down.
        if (pending != null && !pending.isDone()) {
            pending.addListener((ChannelFutureListener) future -> gracefulClose());
        } else {
            gracefulClose();
        }
    }

    public void close(ChannelOutboundInvoker invoker) {
        invoker.close();
    }

    private void gracefulClose() {
        // An active duplex channel only shuts its output side; inactive or non-duplex channels are
        // fully closed.
        if (channel instanceof DuplexChannel duplexChannel && channel.isActive()) {
            channel.config().setAutoRead(true); // drain any pending inbound data before half-close
            duplexChannel.shutdownOutput();
        } else {
            channel.close();
        }
    }

    private void triggerBackendRead(Future<?> future, BackendChannel bChannel) {
        // A failed client write closes the client side and stops pulling more data from the
        // backend.
        if (!future.isSuccess()) {
            close();
            return;
        }
        readBackend(bChannel);
    }

    private void readBackend(BackendChannel bChannel) {
        bChannel.read();
    }

}
