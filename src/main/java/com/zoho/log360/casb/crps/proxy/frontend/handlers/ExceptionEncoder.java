/*
 * Turns each ProxyException written on the channel into a FullProxyResponse for the current
 * transaction: status 500, the exception message as body, and the connection-closing setting. That
 * response goes on in place of the exception, and messages of other types bypass this encoder.
 */
package com.zoho.log360.casb.crps.proxy.frontend.handlers;

import com.zoho.log360.casb.crps.proxy.ProxyException;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.List;

/**
 * <p>
 * Encodes a ProxyException into an internal server error response that closes the connection.
 * </p>
 * 
 */
public class ExceptionEncoder extends MessageToMessageEncoder<ProxyException> {
    
    private final ConnectionContext connectionCtx;

    public ExceptionEncoder(ConnectionContext connectionCtx) {
        this.connectionCtx = connectionCtx;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ProxyException exception, List<Object> out) throws Exception {
        // The transaction context is read at encode time, so the response belongs to whichever
        // transaction is current when the exception is written.
        FullProxyResponse errorResponse = new FullProxyResponse(connectionCtx.transactionCtx())
            .status(HttpResponseStatus.INTERNAL_SERVER_ERROR)
            .content(exception.getMessage())
            .closeConnection();
        
        out.add(errorResponse);
    }
}
