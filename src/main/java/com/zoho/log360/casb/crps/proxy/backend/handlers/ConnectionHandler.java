/*
 * Links the backend channel's lifecycle to the frontend: when the backend becomes active it starts
 * reading from it, and when it goes inactive it closes the frontend channel, then passes each
 * event on.
 */
package com.zoho.log360.casb.crps.proxy.backend.handlers;

import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class ConnectionHandler extends ChannelInboundHandlerAdapter {
    private final ConnectionContext connectionCtx;

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Reads are requested explicitly here, through the backend channel wrapper, as soon as the
        // connection is up.
        readBackend(ctx);

        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Closing the frontend when the backend drops keeps the client from waiting on a
        // connection that can no longer get a response.
        closeFrontend();

        super.channelInactive(ctx);
    }

    private void readBackend(ChannelHandlerContext ctx) {
        connectionCtx.bChannel().read(ctx);
    }

    private void closeFrontend() {
        connectionCtx.fChannel().close();
    }

    public ConnectionHandler(ConnectionContext connectionCtx) {
        this.connectionCtx = connectionCtx;
    }
}
