/*
 * On activation it asks the frontend channel to read, which starts client data flowing. On
 * deactivation it closes every backend channel in the connection's pool before passing the event
 * on.
 */
package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts reading from the client when the channel becomes active and closes
 * the backend channels when it becomes inactive.
 */
public class ClientDataReader extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(ClientDataReader.class);
    private final ConnectionContext connectionCtx;
    private final int backendPort;

    public ClientDataReader(ConnectionContext connectionCtx, int backendPort) {
        this.connectionCtx = connectionCtx;
        this.backendPort = backendPort;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The whole pool is closed, not just the current backend, so a client going away ends
        // every backend connection opened for it.
        connectionCtx.bChannelPool().closeAll();
        super.channelInactive(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        connectionCtx.fChannel().read(ctx);
        super.channelActive(ctx);
    }

}
